// Stand-in for the game API client's PlayerProfile: a new trainer at level 1.
package com.pokegoapi.api.player;

public class PlayerProfile {
    private final String mUsername;
    private int mLevel = 1;
    private int mRewardedLevel;

    public PlayerProfile(String username) {
        mUsername = username;
    }

    /** The stand-in world keeps no experience, so the level stays as it is. */
    public void updateProfile() {
    }

    /** Takes the rewards of a level once it is reached; false when it is not, or already taken. */
    public boolean acceptLevelUpRewards(int level) {
        if (level > mLevel || level <= mRewardedLevel) return false;
        mRewardedLevel = level;
        return true;
    }

    public String getPlayerData() {
        return mUsername + " (level " + mLevel + ")";
    }
}
