/*
 * Shows the "My" tab, which holds the logged-in user's name, workstation, available limit and
 * total limit, with links to change the pay password, view the ranking, log out, read FAQs and
 * view transaction records. On every onResume with a non-empty token, it resets the attempt
 * counter and starts getUserInfoRst. Each success stores the parsed UserDetailEntity both in
 * MyApplication and in this fragment, then fills the text views on the UI thread. Each failure
 * retries through tryCount, which is shared by the whole chain of attempts. The ranking and logout
 * actions cast the host to MainActivity, so the fragment must be hosted by that activity.
 */
package com.fensavex.ncgzzf.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.reflect.TypeToken;
import com.fensavex.ncgzzf.MainActivity;
import com.fensavex.ncgzzf.MyApplication;
import com.fensavex.ncgzzf.R;
import com.fensavex.ncgzzf.activity.BaseWebActivity;
import com.fensavex.ncgzzf.activity.ChangePayPwdActivity;
import com.fensavex.ncgzzf.activity.ReactRootActivity;
import com.fensavex.ncgzzf.entity.BaseResponseEntity;
import com.fensavex.ncgzzf.entity.UserDetailEntity;
import com.fensavex.ncgzzf.model.UserEntity;
import com.fensavex.ncgzzf.request.GsonRequestCallback;
import com.fensavex.ncgzzf.request.Request;
import com.fensavex.ncgzzf.request.RequestBodyBuilder;

public class MyInfoFragment extends Fragment {
    View content;
    TextView userName;
    TextView limit;
    TextView totals;
    TextView addr;
    /**
     * The last successfully fetched details; null until the first response arrives, then reused by
     * onResume to fill the views at once.
     */
    UserDetailEntity userDetailEntity;
    /**
     * Number of the attempt currently in flight; onResume sets it to 0, and each call to
     * getUserInfoRst raises it by one before sending.
     */
    private int tryCount = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // attachToRoot is false because the Fragment framework attaches the returned view to the
        // container itself.
        content = inflater.inflate(R.layout.fragment_my, container, false);
        ((TextView) content.findViewById(R.id.main_version)).setText("版本号："+MyApplication.VersionName);

        userName = (TextView)content.findViewById(R.id.frag_my_usr);
        addr = (TextView)content.findViewById(R.id.frag_my_addr);
        limit = (TextView)content.findViewById(R.id.frag_my_limit);
        totals = (TextView)content.findViewById(R.id.frag_my_total_fee);

        content.findViewById(R.id.frag_my_change_pwd).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent();
                i.setClass(getActivity().getApplicationContext(), ChangePayPwdActivity.class);
                startActivity(i);
            }
        });

        content.findViewById(R.id.frag_my_rank).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The clicked view's id is overwritten with RANK, so MainActivity's shared
                // listener sees RANK when it receives this view; the new id stays on the view
                // afterwards.
                v.setId(MainActivity.RANK);
                ((MainActivity)getActivity()).mOnMainItemClickListener.onClick(v);
            }
        });
        content.findViewById(R.id.frag_my_exit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity)getActivity()).exitLoginPop();
            }
        });
        content.findViewById(R.id.frag_my_problem).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes a title and a name extra to the React screen.
                Intent i = new Intent(getActivity(), ReactRootActivity.class);
                i.putExtra("title", "常见问题");
                i.putExtra("name", "test");
                startActivity(i);
            }
        });
        content.findViewById(R.id.frag_my_ask).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the bill list page in BaseWebActivity with a title, type "1" and the page
                // URL as extras.
                Intent myloanIntent= new Intent(getActivity().getApplicationContext(),BaseWebActivity.class);
                myloanIntent.putExtra("title", "交易记录");
                myloanIntent.putExtra("type", "1");

                myloanIntent.putExtra("url", "https://api.example/h5/billList.html");
                startActivity(myloanIntent);
            }
        });

        return content;
    }

    @Override
    public void onResume() {
        super.onResume();

        UserEntity entity = MyApplication.getInstance().userEntity;
        // A request is sent only for a logged-in user with a non-empty token. Resetting the
        // counter gives each resume a fresh round of five attempts, so the first failure of that
        // round is shown again.
        if(entity != null && entity.token != null && entity.token.length() > 0){
            tryCount = 0;
            getUserInfoRst();
        }
        // Fills the views from the previous fetch while the new request runs. For a limitation of
        // 1234.5 and a sum of 5000.6, this gives "1234.50 元" and "总额度5001元" (%.0f rounds half up).
        if(userDetailEntity != null){
            userName.setText(userDetailEntity.getName());
            limit.setText(String.format("%.2f 元",userDetailEntity.getLimitation()));
            totals.setText(String.format("总额度%.0f元",userDetailEntity.getLimitSum()));
            addr.setText(userDetailEntity.getWorkstation());
        }
    }

    // Retries up to five times; only the first failure is shown to the user.
    private void getUserInfoRst() {
        tryCount++;
        UserEntity entity = MyApplication.getInstance().userEntity;
        Request request = new Request("https://api.example/api/app/agent/GetPersonalInfo");
        // The request body is built from the stored UserEntity, the same object whose token
        // onResume checked.
        request.setEntity(RequestBodyBuilder.makeParam(entity));
        request.setOutTime(10000);
        request.setIRequestListener(new GsonRequestCallback<UserDetailEntity>(new TypeToken<BaseResponseEntity<UserDetailEntity>>(){}) {
            @Override
            public void onResponseSuccess(BaseResponseEntity<UserDetailEntity> obj) {
                // Cached even when the fragment is detached, so the next onResume and other
                // screens reading MyApplication still get the new data.
                MyApplication.getInstance().userDetailEntity = obj.data;
                userDetailEntity = obj.data;
                Activity ac = getActivity();
                if(ac == null){
                    return;
                }
                // View updates are posted to the main thread because they must not be made from
                // the callback's thread.
                ac.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        userName.setText(userDetailEntity.getName());
                        limit.setText(String.format("%.2f 元",userDetailEntity.getLimitation()));
                        totals.setText(String.format("总额度%.0f元",userDetailEntity.getLimitSum()));
                        addr.setText(userDetailEntity.getWorkstation());
                    }
                });
            }

            @Override
            public void onResponseFaliure(String message) {
                Activity ac = getActivity();
                // Because each retry starts inside this callback, tryCount equals the attempt that
                // just failed. Attempt 1 shows the server message, attempts 2 to 4 retry silently,
                // and after attempt 5 fails, 5 < 5 is false, so the chain stops. If the activity
                // is null on attempt 1, no toast is shown but the retries still go on.
                if(ac != null && tryCount == 1){
                    ac.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(ac.getApplicationContext(), message, Toast.LENGTH_LONG).show();
                        }
                    });
                }
                if(tryCount < 5){
                    getUserInfoRst();
                }
            }

            @Override
            public void onFilure(Exception e) {
                Activity ac = getActivity();
                if(ac != null && tryCount == 1){
                    ac.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(ac.getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
                        }
                    });
                }
                if(tryCount < 5){
                    getUserInfoRst();
                }
            }
        });
        // Retries may run after the fragment has been detached, so the application is passed.
        request.execute(MyApplication.getInstance());
    }
}
