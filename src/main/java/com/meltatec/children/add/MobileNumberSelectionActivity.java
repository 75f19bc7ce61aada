/*
 * Screen for picking a phone country code. It builds rows from two parallel lists passed as intent
 * extras, shows them with CountryCodeAdapter, and on a tap saves the code and the row position
 * with SPStaticUtils and closes. The back icon closes without saving.
 */
package com.meltatec.children.add;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.meltatec.children.R;
import com.meltatec.children.base.BaseActivity;
import com.meltatec.children.model.CountryCodeSelectModel;
import com.meltatec.children.utils.CommonVar;
import com.meltatec.children.utils.SPStaticUtils;
import com.meltatec.children.utils.StatusBarUtil;

import java.util.ArrayList;
import java.util.List;

public class MobileNumberSelectionActivity extends BaseActivity implements View.OnClickListener {
    private RecyclerView recycleView;
    private List<CountryCodeSelectModel> countryCodeSelectModelsList = new ArrayList<>();
    private CountryCodeAdapter countryCodeAdapter;

    Drawable drawable ;
    Button china;
    Button malaysia;

    @Override
    public void initView() {
        // The list must be filled before the adapter is built, because the adapter sizes its
        // selection flags from it once, in its constructor.
        init_data_list();

        StatusBarUtil.setStatusBarColor(this, R.color.status_text);
        StatusBarUtil.setLightStatusBar(this, true, false);

        recycleView = findViewById(R.id.recycleView_CountryCode);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recycleView.setLayoutManager(linearLayoutManager);

        countryCodeAdapter = new CountryCodeAdapter(countryCodeSelectModelsList);
        recycleView.setAdapter(countryCodeAdapter);

        countryCodeAdapter.setOnItemClickListener(new CountryCodeAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position, String countryName, String countryCode) {
                // Stores the code with the "+" prefix added in init_data_list, for example "+60".
                // The adapter has already saved the same position before this listener runs.
                SPStaticUtils.put(CommonVar.MOBILE_NUMBER_SELECTION, countryCode);
                SPStaticUtils.put(CommonVar.MOBILE_CODE_COUNTRY, position);

                finish();
            }
        });

        findViewById(R.id.iv_finish).setOnClickListener(this);


    }

    @Override
    public void initData() {

    }

    public void init_data_list(){
        // Both extras must be present: a missing bundle or code list throws here, and the name
        // list needs at least as many entries as the code list.
        Bundle bundle=getIntent().getExtras();
        ArrayList country_code =(ArrayList)bundle.getSerializable("countryCodeSum");
        ArrayList country_name = (ArrayList)bundle.getSerializable("countryNameSum");

        String code_temp = "";
        String name_temp = "";

        // An empty code list leaves the screen with no rows.
        if(country_code.size()>0){
            for (int i = 0;i<country_code.size() ;i++){
                code_temp = country_code.get(i).toString();
                name_temp = country_name.get(i).toString();
                // Entries pair up by index; code 86 and the name at the same index become a row
                // showing "+86" and that name.
                countryCodeSelectModelsList.add(new CountryCodeSelectModel("+"+code_temp,name_temp));
            }
        }
    }

    @Override
    public int setLayoutId() {
        return R.layout.activity_mobile_number_selection;
    }

    @Override
    public void onClick(View view) {

        // Only the back icon is registered with this listener.
        switch (view.getId()) {
            case R.id.iv_finish:
                finish();
                break;
        }
    }
}
