/*
 * Search screen shown inside MapViewActivity. Typing runs an asynchronous AMap POI keyword search
 * limited to the activity's city code, and onPoiSearched passes each result list to
 * MapSearchAdapter. onActivityCreated must come first: it creates the PoiSearch, registers this
 * fragment as its listener and fires an initial empty-keyword search. Picking a result sends it to
 * the activity, clears the box and the list, asks the activity to remove the fragment and hides
 * the keyboard.
 */
package com.meltatec.children.add;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.amap.api.services.core.PoiItem;
import com.amap.api.services.poisearch.PoiResult;
import com.amap.api.services.poisearch.PoiSearch;
import com.meltatec.children.R;

import java.util.List;

public class MapSearchFragment extends Fragment implements PoiSearch.OnPoiSearchListener {
    /**
     * Kept across onCreateView calls, so the layout and its listeners are built once and the same
     * view is returned afterwards.
     */
    private View view;
    private RecyclerView recycleView;
    private MapSearchAdapter mapSearchAdapter;
    private MapViewActivity mapViewActivity;
    private EditText et_seach_fragment;
    private PoiSearch poiSearch;
    private PoiSearch.Query query;
    /**
     * After setNewData this is the same list object the adapter shows, so clearing it here also
     * empties the adapter.
     */
    private List<PoiItem> poiResultList;

    /**
     * The context must be a MapViewActivity or the cast throws. The activity is kept in a field,
     * not in arguments, so a fragment the system recreates has it null until onActivityCreated.
     */
    public static MapSearchFragment newInstance(Context mapViewActivity) {
        MapSearchFragment mapSearchFragment = new MapSearchFragment();
        mapSearchFragment.setMapViewActivity((MapViewActivity) mapViewActivity);
        return mapSearchFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Only the first call inflates and wires the view; later calls return the cached one.
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_map_sarch, container, false);
            initView();
        }
        return view;
    }

    private void initView() {

        et_seach_fragment = view.findViewById(R.id.et_seach_fragment);
        recycleView = view.findViewById(R.id.recycleView);
        mapSearchAdapter = new MapSearchAdapter(getContext());
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recycleView.setLayoutManager(linearLayoutManager);
        recycleView.setAdapter(mapSearchAdapter);

        et_seach_fragment.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {


            }

            @Override
            public void afterTextChanged(Editable editable) {

                et_seach_fragment.addTextChangedListener(this);

                // An empty box sends no request. Text of only spaces passes this check but
                // searches with an empty keyword after trim.
                if (editable.length() > 0) {
                    query = new PoiSearch.Query(editable.toString().trim(), "", mapViewActivity.getCityCode());
                    query.setPageNum(1);//设置请求第几页
                    query.setPageSize(20);//设置每页最多返回多少条poiitem
                    // Uses the poiSearch built in onActivityCreated, whose listener delivers
                    // results to onPoiSearched.
                    poiSearch.setQuery(query);
                    poiSearch.searchPOIAsyn();
                }

                et_seach_fragment.removeTextChangedListener(this);

            }
        });

        mapSearchAdapter.setOnItemClickListener(new MapSearchAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(PoiItem poiItem) {
                mapViewActivity.setPoiItem(poiItem);
                et_seach_fragment.setText("");
                // A row can only be tapped after onPoiSearched delivered a list, so this is
                // non-null. Clearing it empties the adapter's shared list, which the next line
                // redraws.
                poiResultList.clear();
                mapSearchAdapter.notifyDataSetChanged();
                mapViewActivity.removeFragment();
                KeyboardUtils.hideSoftInput(et_seach_fragment);

            }
        });


    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Replaces whatever newInstance stored with the hosting activity; a host that is not a
        // MapViewActivity makes this cast throw outside the try.
        mapViewActivity = (MapViewActivity) getActivity();
        // Any failure building or starting the search is only printed, and poiSearch may then stay
        // null.
        try {
            query = new PoiSearch.Query("", "", mapViewActivity.getCityCode());
            query.setPageNum(1);//设置请求第几页
            query.setPageSize(20);//设置每页最多返回多少条poiitem
            poiSearch = new PoiSearch(mapViewActivity, query);
            poiSearch.setOnPoiSearchListener(this);
            poiSearch.searchPOIAsyn();//开始搜索
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setMapViewActivity(MapViewActivity mapViewActivity) {
        this.mapViewActivity = mapViewActivity;
    }

    @Override
    public void onPoiSearched(PoiResult poiResult, int i) {
        // Only whether poiResult is null decides the branch; the result code in the second
        // argument is not consulted.
        if (poiResult != null) {
            poiResultList = poiResult.getPois();
            mapSearchAdapter.setNewData(poiResultList);
        } else {
            // Null until a first result arrives, so there is nothing to clear before then.
            if (poiResultList != null) {
                poiResultList.clear();
            }
            mapSearchAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Required by the listener interface; this fragment never requests single-POI lookups.
     */
    @Override
    public void onPoiItemSearched(PoiItem poiItem, int i) {


    }
}
