package com.elvomex.runnincity.Fragment.LanguagesFragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.FacebookSdk;
import com.elvomex.runnincity.Interfaces.OnListFragmentInteractionListener;
import com.elvomex.runnincity.Model.Language;
import com.elvomex.runnincity.Model.User;
import com.elvomex.runnincity.R;

import java.util.ArrayList;

/**
 * A fragment representing a list of Items.
 * <p/>
 * Activities containing this fragment MUST implement the {@link OnListFragmentInteractionListener}
 * interface.
 */
public class LanguagesFragment extends Fragment implements ItemTouchHelperAdapterListener,OnListFragmentInteractionListener {

    // TODO: Customize parameter argument names
    private static final String ARG_COLUMN_COUNT = "column-count";

    // TODO: Customize parameters
    private int mColumnCount = 1;

    /**
     * Holds the latest list passed to onListSelectedLanguagesChange, including an empty one.
     */
    private ArrayList<Language> currentlistSelectedLanguages;
    private ListsLanguages listsLanguages;
    // To choose the layout for recyclerView
    private RecyclerViewType recyclerViewType;
    // For section label
    private String sectionLabel;

    OnListFragmentInteractionListener mListener;

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public LanguagesFragment() {
    }

    // Identify the type of recycler view
    protected static final String RECYCLER_VIEW_TYPE = "recycler_view_type";
    private RecyclerView recyclerView;
    private SectionRecyclerViewAdapter adapter;
    /**
     * Returns a new instance of this fragment for the given column count.
     */
    public static LanguagesFragment newInstance(int columnCount) {
        LanguagesFragment fragment = new LanguagesFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_COLUMN_COUNT, columnCount);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mColumnCount = getArguments().getInt(ARG_COLUMN_COUNT);
        }
        // FacebookSdk.getApplicationContext needs the Facebook SDK initialised before this
        // fragment is created.
        User.getInstance().configure(FacebookSdk.getApplicationContext());
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.lng_recycler_view_activity, container, false);
        //Note : User.getInstance() Permet de lancer une fois et d ecouter l user connectÃ© ici c le cas quand on a constructor un utilisateur vide lors de la reception user actif lors du login
         User.getInstance().configure(FacebookSdk.getApplicationContext());
         // Must be created before populateRecyclerView fills it and before any selection-change
         // callback uses it.
         listsLanguages = new ListsLanguages();

        // Set up the RecyclerView
        setUpRecyclerView(rootView);
        populateRecyclerView(rootView);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reset the access to singleton
        User.getInstance().configure(FacebookSdk.getApplicationContext());
        Log.d("ActivityLanguages","onResume");
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails fast with a RuntimeException when the host does not implement the interaction
        // listener.
        if (context instanceof OnListFragmentInteractionListener) {
            mListener = (OnListFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnListFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onListSelectedLanguagesChange(ArrayList<Language> listSelectedLanguages) {
        currentlistSelectedLanguages=listSelectedLanguages;
        // An empty selection is stored in the field but never saved, so the saved preferences
        // always keep at least one language.
        if(listSelectedLanguages.size()!=0) {
            // The host activity is passed, so saveNewPreferences also sends language_changed.
            listsLanguages.saveNewPreferences(getActivity(), listSelectedLanguages );
        }
    }

    @Override
    public void onListFragmentInteraction(Language language) {
        // TODO Update argument type and name
        if (mListener != null) {
            mListener.onListFragmentInteraction(language);
        }
    }

    @Override
    public void onPremierItemInteraction(Object item) {

    }
    @Override
    public void onClickFragmentInteraction(boolean backClicked) {

    }


    /**
     * Fixed size means adapter changes never resize the RecyclerView itself.
     */
    private void setUpRecyclerView(View rootView) {
        recyclerView = (RecyclerView) rootView.findViewById(R.id.sectioned_recycler_view);
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager lay=new LinearLayoutManager(rootView.getContext());
        recyclerView.setLayoutManager(lay);

    }

    /**
     * Builds two sections in a fixed order: selected languages first, then available ones.
     */
    private void populateRecyclerView(View rootView) {

        listsLanguages.initialisationRefreshOfArrays(rootView.getContext());

        ArrayList<Language> listsAllLanguages;
        listsAllLanguages = new ArrayList<Language>();

        // Build the sections for the adapter
        ArrayList<SectionModel> arrayList = new ArrayList<>();
        //for two categories "selected Languages List & Available Languages List"
        for (int i = 1; i <= 2; i++) {

            ArrayList<Language> sectionItems = new ArrayList<>();
            ArrayList<Language> listsSectionItems = new ArrayList<>();



            // i == 1 is the selected section. Its label makes rows numbered and removable.
            if(i==1) {
                // selected languages
                listsSectionItems =listsLanguages.getArrayOfLanguageSelected();
                // select Linear layout Vertical
                recyclerViewType = RecyclerViewType.LINEAR_VERTICAL;
                sectionLabel=String.valueOf(SectionLabels.SELECTED_LANGUAGES);
            } else {
                // languages not selected yet
                listsSectionItems =listsLanguages.getArrayOfLanguageNotSelected();
                // select Linear layout Vertical
                recyclerViewType = RecyclerViewType.LINEAR_VERTICAL;
                sectionLabel=String.valueOf(SectionLabels.AVAILABLE_LANGUAGES);

            }

            //add all items to the section
            if(listsSectionItems !=null && listsSectionItems.size()>0)
                sectionItems.addAll(listsSectionItems);

            //add section to the recycler array
            arrayList.add(new SectionModel(sectionLabel, sectionItems, recyclerViewType));
        }



        // Passing this as the change listener routes list edits back to
        // onListSelectedLanguagesChange.
        SectionRecyclerViewAdapter adapter = new SectionRecyclerViewAdapter(rootView.getContext(), arrayList, this,mListener);

        //If Adapter has StableID, which means that every item has an Id that can uniquely identify the item at each position
        // (e.g. list is [firstItem, secondItem], and adding an item at the start, the list becomes [thirdItem, firstItem, secondItem])
        adapter.setHasStableIds(true);
        // Stable ids are enabled before setAdapter. RecyclerView rejects the change once the
        // adapter has registered observers.
        recyclerView.setAdapter(adapter);
        long sttt= recyclerView.getAdapter().getItemId(0);

    }

}
