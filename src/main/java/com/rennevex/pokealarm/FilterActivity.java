package com.rennevex.pokealarm;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class FilterActivity extends AppCompatActivity {

  private List<String> mPokedexNames;
  private PokeDex mPokedex;
  private MyCustomAdapter mAdapter;
  private ListView mListView;
  private PokemonFilter mPokemonFilter;


  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_filter);
    Toolbar toolbar = findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);
    mPokedex = PokeDex.getInstance(this);
    mPokemonFilter = PokemonFilter.getInstance(this);
    mPokedexNames = mPokedex.getPokemonNames();
    mAdapter = new MyCustomAdapter(this,android.R.layout.simple_dropdown_item_1line, mPokedexNames );
    mListView = findViewById(R.id.listView);
    mListView.setAdapter(mAdapter);
    AutoCompleteTextView textView = findViewById(R.id.autoCompleteTextView);
    textView.setAdapter(mAdapter);
  }



  private class MyCustomAdapter extends ArrayAdapter<String> {

    private ArrayList<String> PokeItemList = new ArrayList<String>();

    public MyCustomAdapter(Context context, int textViewResourceId,
                           List<String> PokeItemList) {
      super(context, textViewResourceId, PokeItemList);
      this.PokeItemList.addAll(PokeItemList);
    }

    public class ViewHolder {
      TextView name;
      CheckBox cbx;
      ImageView icon;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

      ViewHolder holder = null;

      String pokemon = getItem(position);
      int pokemonID = mPokedexNames.indexOf(pokemon)+1;

      if (convertView == null) {
        LayoutInflater vi = (LayoutInflater)getSystemService(
            Context.LAYOUT_INFLATER_SERVICE);
        convertView = vi.inflate(R.layout.pokefilter_item, null);

        holder = new ViewHolder();
        holder.name = convertView.findViewById(R.id.pokename);
        holder.cbx = convertView.findViewById(R.id.checkBox1);
        holder.icon = convertView.findViewById(R.id.iconView);
        convertView.setTag(holder);

        holder.cbx.setOnClickListener( new View.OnClickListener() {
          public void onClick(View v) {
            CheckBox cb = (CheckBox) v ;
            int pokemonId = Integer.parseInt(cb.getText().toString());
            if (cb.isChecked()) {
              mPokemonFilter.removePokemonFilter(pokemonId);
            } else {
              mPokemonFilter.filterPokemon(pokemonId);
            }
            mAdapter.notifyDataSetChanged();
          }
        });
      } else {
        holder = (ViewHolder) convertView.getTag();
      }

      holder.name.setText(pokemon);
      holder.cbx.setText("" + pokemonID);
      holder.cbx.setChecked(!mPokemonFilter.isIDFiltered(pokemonID));
      holder.icon.setImageResource(PokemonHelper.getPokemonIconResourceID(getContext(),pokemonID));
      return convertView;

    }
  }

  public void disableAll(View view) {
    setAllItemsCheckBox(false);
  }

  public void enableAll(View view) {
    setAllItemsCheckBox(true);
  }

  private void setAllItemsCheckBox(boolean enable) {
    List<Integer> ids = new ArrayList<>();
    for (int x = 0; x < mAdapter.getCount(); x++) {
      View itemView = mAdapter.getView(x, null, null);
      MyCustomAdapter.ViewHolder viewHolder = (MyCustomAdapter.ViewHolder) itemView.getTag();
      viewHolder.cbx.setChecked(enable);
      ids.add(Integer.parseInt(viewHolder.cbx.getText().toString()));
    }
    mAdapter.notifyDataSetChanged();
    if (enable) {
      mPokemonFilter.removePokemonFilter(ids);
    } else {
      mPokemonFilter.filterPokemon(ids);
    }
  }
}
