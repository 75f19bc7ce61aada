/*
 * Shows a search box whose text drives keyword searches through the AMap POI search SDK and lists
 * the hits in a vertical RecyclerView. onCreateView inflates the layout once, then initView wires
 * the text watcher and item clicks, and initPoiSearch builds one PoiSearch object that later
 * searches reuse by swapping in a new query. Each text change starts an asynchronous search, and
 * onPoiSearched applies a result only when its query matches the query field, which the watcher
 * nulls when the box empties. A tapped hit clears the box, hides the keyboard and is handed to the
 * listener given to setOnSearchResultClickListener.
 */
package com.meltatec.mpm.shell;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.amap.api.services.core.PoiItem;
import com.amap.api.services.poisearch.PoiResult;
import com.amap.api.services.poisearch.PoiSearch;

import java.util.ArrayList;
import java.util.List;

/**
 * 地图搜索Fragment
 * <p>
 * 使用高德 POI 搜索 SDK
 */
public class MapSearchFragment extends Fragment implements PoiSearch.OnPoiSearchListener {

    private static final String TAG = "MapSearchFragment";
    
    private static final String ARG_CITY_CODE = "cityCode";

    private EditText etSearch;
    private RecyclerView rvSearchResults;
    private View rootView;

    /**
     * Most recently issued query; onPoiSearched compares each result against it, and null means no
     * search is current.
     */
    private PoiSearch.Query query;
    private PoiSearch poiSearch;
    private List<PoiItem> poiResultList = new ArrayList<>();
    private PoiSearchAdapter poiSearchAdapter;
    
    /**
     * Stays empty unless newInstance supplied a code; passed as the city argument of every query.
     */
    private String cityCode = "";

    // 搜索结果回调接口
    public interface OnSearchResultClickListener {
        void onSearchResultClick(PoiItem poiItem);
    }

    private OnSearchResultClickListener onSearchResultClickListener;

    /**
     * 创建 MapSearchFragment 实例
     *
     * @param cityCode 城市编码
     */
    public static MapSearchFragment newInstance(String cityCode) {
        // The code travels in the arguments Bundle so it survives the system recreating the
        // fragment.
        MapSearchFragment fragment = new MapSearchFragment();
        Bundle args = new Bundle();
        args.putString(ARG_CITY_CODE, cityCode);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            cityCode = getArguments().getString(ARG_CITY_CODE, "");
        }
        
        Log.i(TAG, "[MapSearchFragment] onCreate, cityCode=" + cityCode);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflation and wiring happen once per fragment instance; a later onCreateView returns the
        // same view, so adapter, watcher, search object and results carry over.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_map_search, container, false);
            initView();
            initPoiSearch();
        }
        return rootView;
    }

    /**
     * 初始化视图
     */
    private void initView() {
        etSearch = rootView.findViewById(R.id.et_search);
        rvSearchResults = rootView.findViewById(R.id.rv_search_results);

        // 初始化搜索结果列表
        poiSearchAdapter = new PoiSearchAdapter(getContext());
        
        // 设置布局管理器 - 垂直布局
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        rvSearchResults.setLayoutManager(layoutManager);
        rvSearchResults.setAdapter(poiSearchAdapter);

        // 设置搜索输入框监听
        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Trimming makes whitespace-only input count as empty. Every other edit starts a
                // fresh search: typing "cafe" issues searches for c, ca, caf and cafe, and results
                // for the first three are dropped if they arrive after the next keystroke.
                String searchText = s.toString().trim();
                if (searchText.length() > 0) {
                    performPoiSearch(searchText);
                } else {
                    // 清空搜索结果; no query is current now, so a search still in flight is ignored.
                    query = null;
                    poiResultList.clear();
                    poiSearchAdapter.setNewData(poiResultList);
                }
            }
        });

        // 设置搜索结果项点击监听
        poiSearchAdapter.setOnItemClickListener(new PoiSearchAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(PoiItem poiItem) {
                // Emptying the box below fires afterTextChanged before the listener runs, which
                // nulls the query and empties the list, so a search still running for the typed
                // text is discarded.
                Log.i(TAG, "[MapSearchFragment] 点击搜索结果: " + poiItem.getTitle());
                // 清空输入框
                etSearch.setText("");
                // 关闭键盘
                hideKeyboard();
                // 回调
                if (onSearchResultClickListener != null) {
                    onSearchResultClickListener.onSearchResultClick(poiItem);
                }
            }
        });
        
        Log.i(TAG, "[MapSearchFragment] ✅ View初始化完成");
    }

    /**
     * 初始化 POI 搜索
     */
    private void initPoiSearch() {
        // The first query has an empty keyword and only sets up the reusable object; if
        // construction throws, poiSearch stays null and performPoiSearch then returns without
        // searching.
        try {
            // 初始化POI搜索
            query = new PoiSearch.Query("", "", cityCode);
            query.setPageNum(1);
            query.setPageSize(20);
            poiSearch = new PoiSearch(getActivity(), query);
            poiSearch.setOnPoiSearchListener(this);
            
            Log.i(TAG, "[MapSearchFragment] ✅ POI搜索初始化完成");
        } catch (Exception e) {
            Log.e(TAG, "[MapSearchFragment] ❌ POI搜索初始化失败: " + e.getMessage(), e);
        }
    }

    /**
     * 执行 POI 搜索
     *
     * @param keyword 搜索关键词
     */
    private void performPoiSearch(String keyword) {
        if (poiSearch == null) {
            Log.w(TAG, "[MapSearchFragment] ⚠️ poiSearch未初始化");
            return;
        }
        
        // A new Query is stored in the field before the asynchronous call, so later results are
        // compared against this keyword; page 1 of size 20 means at most 20 hits are shown.
        // Exceptions are only logged and leave the list unchanged.
        try {
            // 执行搜索
            query = new PoiSearch.Query(keyword, "", cityCode);
            query.setPageNum(1);
            query.setPageSize(20);
            poiSearch.setQuery(query);
            poiSearch.searchPOIAsyn();
            
            Log.i(TAG, "[MapSearchFragment] 🔍 开始搜索: " + keyword);
        } catch (Exception e) {
            Log.e(TAG, "[MapSearchFragment] ❌ 搜索失败: " + e.getMessage(), e);
        }
    }

    /**
     * POI 搜索结果回调
     */
    @Override
    public void onPoiSearched(PoiResult poiResult, int rCode) {
        // A result for an earlier keyword, or arriving after the box was cleared, is dropped.
        if (poiResult != null && poiResult.getQuery() != null && !poiResult.getQuery().equals(query)) {
            return;
        }
        // A null result, or one without a query, skips the staleness check and lands here. Any
        // code other than 1000, and a success with null or zero POIs, both end with the adapter
        // showing an empty list.
        if (rCode == 1000) { // 搜索成功
            if (poiResult != null && poiResult.getPois() != null && poiResult.getPois().size() > 0) {
                poiResultList = poiResult.getPois();
                poiSearchAdapter.setNewData(poiResultList);
                Log.i(TAG, "[MapSearchFragment] ✅ 搜索成功，共" + poiResultList.size() + "条结果");
            } else {
                poiResultList.clear();
                poiSearchAdapter.setNewData(poiResultList);
                Log.i(TAG, "[MapSearchFragment] ⚠️ 搜索结果为空");
            }
        } else {
            Log.e(TAG, "[MapSearchFragment] ❌ 搜索失败: code=" + rCode);
            poiResultList.clear();
            poiSearchAdapter.setNewData(poiResultList);
        }
    }

    @Override
    public void onPoiItemSearched(PoiItem poiItem, int rCode) {
        // 根据ID查询POI详情时的回调（暂不使用）
    }

    /**
     * 隐藏软键盘
     */
    private void hideKeyboard() {
        // Does nothing while detached from an activity or before etSearch exists; the keyboard is
        // hidden using the search box's window token.
        if (getActivity() != null) {
            InputMethodManager imm = (InputMethodManager)
                    getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null && etSearch != null) {
                imm.hideSoftInputFromWindow(etSearch.getWindowToken(), 0);
            }
        }
    }

    /**
     * 设置搜索结果点击监听
     *
     * @param listener 回调监听
     */
    public void setOnSearchResultClickListener(OnSearchResultClickListener listener) {
        this.onSearchResultClickListener = listener;
    }

    /**
     * Fragment 恢复时，显示软键盘
     */
    @Override
    public void onResume() {
        // etSearch is null until onCreateView has run, so focus and the keyboard are requested
        // only once the view exists; SHOW_IMPLICIT makes an implicit rather than forced request.
        super.onResume();
        // 自动获取焦点并显示软键盘
        if (etSearch != null) {
            etSearch.requestFocus();
            InputMethodManager imm = (InputMethodManager)
                    getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.showSoftInput(etSearch, InputMethodManager.SHOW_IMPLICIT);
            }
        }
    }
}
