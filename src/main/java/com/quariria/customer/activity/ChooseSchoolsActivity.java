/*
 * Lets the user pick a school in a city handed over by the caller, and returns the choice as an
 * activity result. onCreate sets up both lists and attaches the presenter. It then asks the
 * presenter for the schools of the city named in the cityName extra. The answer arrives in
 * onListLoaded, which either shows a dialog that leaves the screen or fills the school list. A tap
 * on a school sets RESULT_OK with schoolId and schoolName and finishes.
 */
package com.quariria.customer.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.OrientationHelper;
import android.support.v7.widget.RecyclerView;

import com.quariria.customer.R;
import com.quariria.customer.adapter.SchoolChooseAdapter;
import com.quariria.customer.callback.DialogListener;
import com.quariria.customer.presenter.SchoolPresenter;
import com.quariria.customer.util.JsonUtil;
import com.quariria.customer.view.SchoolView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_choose_schools)
public class ChooseSchoolsActivity extends BaseActivity implements SchoolView {

    @ViewInject(R.id.rl_city)
    private RecyclerView cityList;

    @ViewInject(R.id.rl_school)
    private RecyclerView schoolList;

    private String selectedCity;

    /**
     * Attached in initViews before any load is requested, and detached in onDestroy.
     */
    private SchoolPresenter presenter=new SchoolPresenter();

    private SchoolChooseAdapter cityAdapter;
    private SchoolChooseAdapter schoolAdapter;

    /**
     * Replaced as a whole by each non-empty result, and it backs the school adapter.
     */
    private ArrayList<JSONObject> schools=new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initViews must run first: it attaches the presenter and gives the school list its layout
        // manager before a result can set the adapter.
        initViews();
        // The caller must supply a type extra, because getStringExtra returns null when it is
        // absent and calling equals on that null would throw. Type "1" passes an empty second
        // argument; any other type passes "1".
        if (getIntent().getStringExtra("type").equals("1")){

            presenter.loadSupportSchools(getIntent().getStringExtra("cityName"),"");

        }else {

            presenter.loadSupportSchools(getIntent().getStringExtra("cityName"),"1");
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        presenter.detachView();
    }


    private void initViews(){


        presenter.attachView(this);
        initTitle("选择学校");

        LinearLayoutManager cityManager=new LinearLayoutManager(this);
        cityManager.setOrientation(OrientationHelper.VERTICAL);
        cityList.setLayoutManager(cityManager);

        // the city list only shows the city passed in by the caller
        ArrayList<JSONObject> city=new ArrayList<>();
        try {

            JSONObject cityRow=new JSONObject();
            // Uses the schoolName key that the school rows also carry, so both lists hold rows of
            // the same shape for SchoolChooseAdapter.
            cityRow.put("schoolName",getIntent().getStringExtra("cityName"));
            city.add(cityRow);


        }catch (JSONException e){

            e.printStackTrace();
        }

        // Unlike the school adapter, this one gets no select listener.
        cityAdapter=new SchoolChooseAdapter(city);

        cityList.setAdapter(cityAdapter);



        LinearLayoutManager schoolManager=new LinearLayoutManager(this);
        schoolManager.setOrientation(OrientationHelper.VERTICAL);
        schoolList.setLayoutManager(schoolManager);

    }

    @Override
    public void onListLoaded(JSONArray array) {

        // A null or empty array means the city has no supported schools. Confirming the dialog
        // leaves through onBackPressed, and cancelling does nothing.
        if (array==null ||array.length()==0){

            showDialog("提示", "当前城市暂不支持", "好的", "", new DialogListener() {
                @Override
                public void onConfirm() {

                    onBackPressed();
                }

                @Override
                public void onCancel() {

                }
            });
        }else {

            schools= JsonUtil.toList(array);

            String[] schoolArr=new String[schools.size()];
            for (int i=0;i<schools.size();i++){

                schoolArr[i]=schools.get(i).optString("schoolName");

            }


            // A new adapter is built for each result, so a second callback replaces the list
            // instead of appending to it.
            schoolAdapter=new SchoolChooseAdapter(schools);
            schoolAdapter.setListener(new SchoolChooseAdapter.SchoolSelectListener() {
                @Override
                public void onSchoolClick(JSONObject school) {

                    Intent intent=new Intent();
                    // optString gives an empty string for a missing key, so the caller may receive
                    // an empty id or name rather than null.
                    intent.putExtra("schoolId",school.optString("id"));
                    intent.putExtra("schoolName",school.optString("schoolName"));
                    setResult(RESULT_OK,intent);
                    finish();
                    // Called after finish so the closing screen fades instead of using the default
                    // transition.
                    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

                }

                @Override
                public void onSchoolLongClick(JSONObject school) {

                }
            });

            schoolList.setAdapter(schoolAdapter);

        }


    }
}
