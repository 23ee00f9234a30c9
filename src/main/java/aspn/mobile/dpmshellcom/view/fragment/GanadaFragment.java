/*
 * Lists all of the current user's contacts in a searchable list and lets the user select several
 * of them to add to groups or to start a chat with. Typing in the search box refills data_list by
 * name, and message 3 to the inner handler redraws the list. onPause and onResume save and restore
 * the scroll position. The adapter gets the two selection lists and the inner handler directly,
 * while a separate check handler routes taps to toggleUserSelect. The static
 * GanadaAdapter.check_Chart flag, flipped by toggleSelectMode, controls selection mode, and
 * message 1 posts the selection to the chosen groups on a worker thread.
 */
package aspn.mobile.dpmshellcom.view.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import aspn.mobile.dpmshellcom.R;
import aspn.mobile.dpmshellcom.activity.MainActivity;
import aspn.mobile.dpmshellcom.activity.messenger.ChatActivity;
import aspn.mobile.dpmshellcom.controller.ActivityController;
import aspn.mobile.dpmshellcom.db.bean.GroupDbBean;
import aspn.mobile.dpmshellcom.db.bean.UserDbBean;
import aspn.mobile.dpmshellcom.db.service.GroupDb;
import aspn.mobile.dpmshellcom.db.service.UserDb;
import aspn.mobile.dpmshellcom.property.Globals;
import aspn.mobile.dpmshellcom.utils.AspnToast;
import aspn.mobile.dpmshellcom.utils.DialogUtils;
import aspn.mobile.dpmshellcom.utils.Func;
import aspn.mobile.dpmshellcom.view.adapter.GanadaAdapter;

import java.util.ArrayList;

public class GanadaFragment extends Fragment {
    private final String TAG = "GanadaFragment";

    private MainActivity mainActivity;
    private ListView list_ganada;

    /**
     * Shared by reference with GanadaAdapter; the search watcher and onStart fill it in place.
     */
    private ArrayList<UserDbBean> data_list;
    private GanadaAdapter adapter;

    private AspnToast toast;
    private EditText et_find;
    private UserDb userDB;
    /**
     * Together with scrolly, records the first visible row and its pixel offset in onPause so that
     * onResume can restore the list to the same spot.
     */
    private int listCurrentPosition;
    private int scrolly;
    private GroupDb groupDB;
    /**
     * Host handler supplied by toggleSelectMode. Message 4 and the worker thread both use it
     * without a null check.
     */
    private Handler mainHandler;
    /**
     * Parallel to selectCompanyIdList and passed to the adapter as the same instance, so a change
     * made by either side is seen by the other.
     */
    private ArrayList<String> selectIdList = new ArrayList<>();
    private ArrayList<String> selectCompanyIdList = new ArrayList<>();
    private ArrayList<GroupDbBean> addGrp;
    private ArrayList<GroupDbBean> groupList;
    private final Globals globals = Globals.getInstance();

    public static GanadaFragment newInstance() {
        return new GanadaFragment();
    }


    public GanadaFragment() {

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mainActivity = (MainActivity) activity;

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Reset on each view creation, so a new view starts at the top until onPause has recorded
        // a position.
        listCurrentPosition = 0;
        View v = inflater.inflate(R.layout.fragment_ganada, container, false);
        list_ganada = (ListView) v.findViewById(R.id.list_ganada);
        et_find = (EditText) v.findViewById(R.id.et_danada_find);

        et_find.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            // Reloads from the database on every edit instead of filtering in memory. An empty box
            // is passed to queryUserByNm as an empty string.
            @Override
            public void afterTextChanged(Editable s) {
                // 리스트 화면 Data변경
                data_list.clear();
                userDB.queryUserByNm(data_list,
                        et_find.getText().toString(),
                        globals.userId);
                // notify
                handler.sendEmptyMessage(3);
            }
        });

        return v;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        groupDB = new GroupDb(mainActivity);
        userDB = new UserDb(mainActivity);
        data_list = new ArrayList<>();
        toast = new AspnToast(mainActivity);

        // The inner handler is passed as well, so the adapter can post messages such as 3 or 4
        // back to this fragment.
        adapter = new GanadaAdapter(mainActivity,
                selectIdList, selectCompanyIdList, data_list, userDB, handler);

    }

    @Override
    public void onResume() {
        super.onResume();
        list_ganada.setSelectionFromTop(listCurrentPosition, scrolly);
    }

    @Override
    public void onStart() {
        // Installed on every start before the data load, so taps are routed to toggleUserSelect.
        adapter.setCheckHandler(new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                Bundle b = msg.getData();
                String id = b.getString("ID");
                String companyId = b.getString("companyId");

                toggleUserSelect(id, companyId);

                return false;
            }
        }));

        userDB.queryUserList(data_list, "ganada", "", globals.userId);
        // Adapter Check data init
        selectIdList.clear();
        selectCompanyIdList.clear();
        // Each start leaves selection mode and drops any earlier selection. The host is told with
        // 3 only once it has supplied its handler.
        GanadaAdapter.check_Chart = 0;

        if (mainHandler != null) {
            mainHandler.sendEmptyMessage(3);
        }

        // The adapter is set again on every start, which moves the list back to the top. onResume
        // runs afterwards and restores the saved position.
        list_ganada.setAdapter(adapter);

        super.onStart();

    }

    //List 스크롤 포지션 값 저장
    @Override
    public void onPause() {
        // Saves the first visible row and its view's top offset. For example, row 12 scrolled 30px
        // past the top gives 12 and -30, and setSelectionFromTop restores exactly that.
        listCurrentPosition = list_ganada.getFirstVisiblePosition();
        Log.d(TAG, "position: " + list_ganada.getFirstVisiblePosition());
        View child = list_ganada.getChildAt(0);
        // An empty list has no child, so the offset falls back to 0.
        scrolly = (child == null) ? 0 : child.getTop();
        Log.d(TAG, "Y Position : " + scrolly);

        super.onPause();
    }

    @SuppressLint("HandlerLeak")
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    Thread groupSet = new Thread() {
                        @Override
                        public void run() {
                            try {
                                ActivityController ac
                                        = new ActivityController(globals.userId, globals.userKey, mainActivity);
                                // Like FavoriteFragment, the joined id strings are rebuilt per
                                // group. For example, ids [a, b] give "a,b" after the trailing
                                // comma is cut.
                                for (int i = 0; i < addGrp.size(); i++) {
                                    StringBuffer buf = new StringBuffer();
                                    StringBuffer cListBuf = new StringBuffer();

                                    for (int j = 0; j < selectIdList.size(); j++) {
                                        buf.append(selectIdList.get(j)).append(",");
                                    }
                                    for (int k = 0; k < selectCompanyIdList.size(); k++) {
                                        cListBuf.append(selectCompanyIdList.get(k)).append(",");
                                    }
                                    // An empty selection makes substring(0, -1) throw, which only
                                    // prints the trace. addGroup opens the dialog only when at
                                    // least one id is selected.
                                    int result
                                            = ac.postAddGroup(addGrp.get(i),
                                            buf.toString().substring(0, buf.length() - 1),
                                            cListBuf.toString().substring(0, cListBuf.length() - 1));

                                    // Only result 1 also stores the group number on the selected
                                    // users through updateGroup.
                                    if (1 == result) {
                                        groupDB.updateGroup(selectIdList, addGrp.get(i).getUserGrpNo());
                                        toast.showToast(R.string.group_add_success);
                                    } else if (2 == result) {
                                        toast.showToast(R.string.group_invalid_data);
                                    } else {
                                        toast.showToast(R.string.group_add_fail);
                                    }
                                }
                                // The items' selected flags are not reset here. Only the two id
                                // lists are emptied before the host gets 3.
                                selectIdList.clear();
                                selectCompanyIdList.clear();

                                mainHandler.sendEmptyMessage(3);

                            } catch (Exception e) {
                                e.printStackTrace();
                            } finally {
                                // Runs even after a failure, so the list is always redrawn on the
                                // main thread once the thread ends.
                                handler.sendEmptyMessage(3);
                            }
                        }
                    };

                    groupSet.start();
                    break;
                case 2:
                    toast.showToast(R.string.fail);
                    break;
                case 3:
                    adapter.notifyDataSetChanged();
                    break;
                case 4:
                    // mainHandler must already be set by toggleSelectMode. It gets 2 while
                    // anything is selected and 3 when nothing is.
                    if (selectIdList.size() > 0) {
                        mainHandler.sendEmptyMessage(2);
                    } else {
                        mainHandler.sendEmptyMessage(3);
                    }
                    break;
            }
        }
    };

    /**
     * Scales by densityDpi / 160 and truncates. For example, 10dp at 480dpi gives 30px, and 1.5dp
     * at 240dpi gives 2.25, which becomes 2.
     */
    public int convertDpToPixel(float dp) {

        DisplayMetrics metrics = this.getResources().getDisplayMetrics();
        float fpixels = dp * (metrics.densityDpi / 160.0F);
        int pixels = (int) fpixels;

        return pixels;
    }


    /**
     * Removing by the same index keeps the two lists paired. No host message is sent here; message
     * 4 of handler does that.
     */
    private void toggleUserSelect(String userId, String companyId) {
        if (selectIdList.indexOf(userId) > -1) {
            // the company id at the same index is the one paired with this user
            int idx = selectIdList.indexOf(userId);
            selectIdList.remove(idx);
            selectCompanyIdList.remove(idx);
        } else {
            selectIdList.add(userId);
            selectCompanyIdList.add(companyId);
        }
    }


    /*----------------------------------------------
     * Chart Icon 클릭시 보여줄 리스너
     ----------------------------------------------*/
    public void toggleSelectMode(Handler handler) {
        mainHandler = handler;
        // Flips the shared static flag. Turning it off also sends 3 to the host and empties both
        // selection lists before redrawing.
        if (GanadaAdapter.check_Chart == 0) {
            GanadaAdapter.check_Chart = 1;
        } else {
            GanadaAdapter.check_Chart = 0;
            mainHandler.sendEmptyMessage(3);
            selectIdList.clear();
            selectCompanyIdList.clear();
        }
        adapter.notifyDataSetChanged();
    }

    /*----------------------------------------------
     * 1) 그룹설정 Dialog
     ----------------------------------------------*/
    // 그룹에 연락처 추가 리스너
    public void addGroup() {
        // Groups are reloaded on every call. The selection is checked before the group count, so
        // the no-group message needs at least one selected contact.
        groupList = new ArrayList<GroupDbBean>();
        groupDB.queryGroup(groupList);
        // 그룹설정 체크 안했을 때
        if (selectIdList.size() == 0) {
            toast.showToast(R.string.group);
            // 그룹이 없을 때
        } else if (groupList.size() == 0) {
            toast.showToast(R.string.no_group);
        } else {
            DialogUtils du = new DialogUtils();
            addGrp = new ArrayList<GroupDbBean>();
            du.listDialog(mainActivity, R.string.tag_add, handler, groupList,
                    addGrp, new ArrayList<GroupDbBean>());
        }
    }

    // 채팅에 연락처 추가 리스너
    public void startChat() {
        // The network check runs before the mode and selection checks.
        if (!Func.isOnline(mainActivity)) {
            Toast.makeText(mainActivity,
                    "네트워크 상태를 확인 해 주세요.",
                    Toast.LENGTH_SHORT).show();
            return;
        }

        // 채팅 아이콘을 체크했을 경우 꾸는 시작한다
        if (GanadaAdapter.check_Chart == 0) {
            toast.showToast(R.string.main_change);
        } else {

            if (selectIdList.size() == 0) {
                // 사용자를 선택 후 토크를 시작해 주세요.
                toast.showToast(R.string.talk);
            } else {
                Intent intentTalk = new Intent(mainActivity,
                        ChatActivity.class);
                Bundle bundle = new Bundle();

                // Passes what queryMessengerId returns for the selected ids. The selection is cleared
                // after the chat is started.
                bundle.putSerializable(ChatActivity.USER_LIST, userDB.queryMessengerId(selectIdList));

                intentTalk.putExtras(bundle);
                startActivity(intentTalk);
                selectIdList.clear();
                selectCompanyIdList.clear();

            }
        }
    }
}
