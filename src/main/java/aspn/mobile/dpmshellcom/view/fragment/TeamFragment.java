/*
 * Shows the user's departments and their members in an expandable list read from the local
 * department table, and lets the user pick members to start a chat with or to add to one or more
 * groups. The adapter shares the selection lists and posts to handler h. Message 1 runs the
 * add-to-group calls on a worker thread, and messages 3 and 4 refresh the list. The static
 * TeamAdapter.check_Chart flag holds select mode, and the host handler set by toggleSelectMode
 * hears 2 for a non-empty selection and 3 otherwise. The position of the last expanded department
 * is kept so onResume can reopen it and scroll to it.
 */
package aspn.mobile.dpmshellcom.view.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.Toast;

import aspn.mobile.dpmshellcom.R;
import aspn.mobile.dpmshellcom.activity.MainActivity;
import aspn.mobile.dpmshellcom.activity.messenger.ChatActivity;
import aspn.mobile.dpmshellcom.controller.ActivityController;
import aspn.mobile.dpmshellcom.db.bean.DeptDbBean;
import aspn.mobile.dpmshellcom.db.bean.GroupDbBean;
import aspn.mobile.dpmshellcom.db.service.DeptDb;
import aspn.mobile.dpmshellcom.db.service.GroupDb;
import aspn.mobile.dpmshellcom.db.service.UserDb;
import aspn.mobile.dpmshellcom.property.Globals;
import aspn.mobile.dpmshellcom.utils.AspnToast;
import aspn.mobile.dpmshellcom.utils.DialogUtils;
import aspn.mobile.dpmshellcom.utils.Func;
import aspn.mobile.dpmshellcom.view.adapter.TeamAdapter;

import java.util.ArrayList;

/**
 * 팀원 탭 Fragment.
 */
public class TeamFragment extends Fragment {
    private ExpandableListView list_team;   //리스트뷰 .
    private TeamAdapter teamAdapter;  //팀원 Adapter
    private ArrayList<DeptDbBean> deptList;
    private String TAG = "TeamemberFragment";
    /**
     * Passed to TeamAdapter, so the adapter and this fragment work on the same lists; message 1
     * joins them into comma lists.
     */
    private ArrayList<String> selectIdList = new ArrayList<String>(); //리스트 선택 아이디
    private ArrayList<String> selectCompanyIdList = new ArrayList<String>(); //리스트 선택 회사 아이디

    /**
     * Position of the department group to reopen, or 100 when there is none.
     */
    private int sendPosition = 100;
    /**
     * Stays 1 in this class, so onResume takes its reopen branch whenever sendPosition is set.
     */
    private int count = 1;
    private AspnToast toast;
    private UserDb userDb;
    /**
     * Receives the groups chosen in the list dialog that addGroup opens; message 1 adds the
     * selection to each of them.
     */
    private ArrayList<GroupDbBean> addGrp;

    //Dept, 그룹, 유저 DB
    private DeptDb dbTeam;
    private GroupDb groupDb;
    private ArrayList<GroupDbBean> groupList;

    private Handler mainHandler;

    private MainActivity activity;

    public static TeamFragment newInstance() {
        return new TeamFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException if the host is not MainActivity.
        this.activity = (MainActivity) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_team, container, false);
        list_team = (ExpandableListView) v.findViewById(R.id.list_team);
        return v;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        groupDb = new GroupDb(activity);
        userDb = new UserDb(activity);
        dbTeam = new DeptDb(activity);
        toast = new AspnToast(activity);
        deptList = new ArrayList<DeptDbBean>();
    }

    public void startChat() {
        // This local toast shadows the field toast of the same type.
        AspnToast toast = new AspnToast(activity);

        if (!Func.isOnline(activity))
            Toast.makeText(activity, "네트워크 상태를 확인 해 주세요.", Toast.LENGTH_SHORT).show();
        else {
            if (TeamAdapter.check_Chart == 0) {
                toast.showToast(R.string.main_change);
            } else {
                if (selectIdList.size() == 0) {
                    toast.showToast(R.string.talk);
                } else {
                    Intent intentTalk = new Intent(activity, ChatActivity.class);
                    Bundle bundle = new Bundle();
                    // Unlike the group tab, the ids are sent as chosen, with no de-duplication,
                    // and the selection is kept after the chat starts.
                    bundle.putSerializable(ChatActivity.USER_LIST, userDb.queryMessengerId(selectIdList));
                    intentTalk.putExtras(bundle);
                    startActivity(intentTalk); // 채팅 화면 이동
                }
            }
        }
    }

    public void addGroup() {
        // Groups are read again on each call so the dialog offers the current ones; the
        // empty-selection check comes before the no-groups check.
        groupList = new ArrayList<GroupDbBean>();

        groupDb.queryGroup(groupList);
        if (selectIdList.size() == 0) {
            toast.showToast(R.string.group);
        } else if (groupList.size() == 0) {
            toast.showToast(R.string.no_group);
        } else {
            DialogUtils du = new DialogUtils();

            addGrp = new ArrayList<GroupDbBean>();

            du.listDialog(activity, R.string.tag_add, h, groupList, addGrp, new ArrayList<>());
        }
    }

    @SuppressLint("HandlerLeak")
    Handler h = new Handler() {
        public void handleMessage(Message msg) {
            // Runs on the main thread's looper. Message 1 does its server work on a new thread and
            // ends by posting 3 back here.
            switch (msg.what) {
                case 1:
                    new Thread() {
                        public void run() {
                            try {
                                ActivityController ac = new ActivityController(g.userId, g.userKey, activity);
                                // Sends one request per chosen group, each with the full
                                // selection.
                                for (int i = 0; i < addGrp.size(); i++) {
                                    StringBuffer buf = new StringBuffer();
                                    StringBuffer cListBuf = new StringBuffer();

                                    for (int j = 0; j < selectIdList.size(); j++)
                                        buf.append(selectIdList.get(j)).append(",");

                                    for (int k = 0; k < selectCompanyIdList.size(); k++)
                                        cListBuf.append(selectCompanyIdList.get(k)).append(",");

                                    // Trailing commas are cut: u1 and u2 give "u1,u2," and then
                                    // "u1,u2". An empty list makes substring(0, -1) throw, which
                                    // ends the loop in the catch below.
                                    int r = ac.postAddGroup(addGrp.get(i), buf.toString().substring(0, buf.length() - 1), cListBuf.toString().substring(0, cListBuf.length() - 1)); // 서비스 실행

                                    // 1 means added, so the local group table also gets the ids; 2
                                    // means the server rejected the data; any other value is a
                                    // failure.
                                    if (1 == r) {
                                        groupDb.updateGroup(selectIdList, addGrp.get(i).getUserGrpNo());// DB에 사용자 추가
                                        toast.showToast(R.string.group_add_success);
                                    } else if (2 == r) {
                                        toast.showToast(R.string.group_invalid_data);
                                    } else
                                        toast.showToast(R.string.group_add_fail);
                                }
                                // Only the id list is cleared here. The is_check flags below are
                                // reset so the rows show as unchecked.
                                selectIdList.clear();

                                for (int j = 0; j < deptList.size(); j++)//그룹 추가 후 체크된 부분 초기화
                                    deptList.get(j).setIs_check(false);

                                mainHandler.sendEmptyMessage(3);
                            } catch (Exception e) {
                                e.printStackTrace();
                            } finally {
                                // Runs even after an exception, so the adapter is refreshed in
                                // every case.
                                h.sendEmptyMessage(3);
                            }
                        }
                    }.start();
                    break;
                case 2:
                    toast.showToast(R.string.fail);
                    break;
                case 3:
                    teamAdapter.notifyDataSetChanged();
                    break;
                case 4:
                    // Reports to the host after a check change: 2 when ids are selected and 3 when
                    // none are, but only in select mode.
                    teamAdapter.notifyDataSetChanged();
                    if (TeamAdapter.check_Chart == 1) { // 쳌 차트라면
                        if (selectIdList.size() > 0) {
                            mainHandler.sendEmptyMessage(2);
                        } else {
                            mainHandler.sendEmptyMessage(3);
                        }
                    }
                    break;
            }
        }
    };

    @Override
    public void onStart() {
        // Tells the host 3, then leaves select mode and clears every check, so each start shows an
        // unselected list.
        if (mainHandler != null) {
            mainHandler.sendEmptyMessage(3);
        }

        TeamAdapter.check_Chart = 0;
        selectIdList.clear();

        for (int j = 0; j < deptList.size(); j++)//체크 초기화
            deptList.get(j).setIs_check(false);

        setTeamListItem();
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        // 100 means no department is open; otherwise the stored one is expanded and scrolled to.
        if (sendPosition != 100) {
            if (count == 1) {
                list_team.expandGroup(getBridgePosition());//선택한 그룹 펼치기
                list_team.setSelection(getBridgePosition());//선택한 그룹 위치로 이동
            } else
                sendPosition = 100;
        }
    }

    private final Globals g = Globals.getInstance();// Global 변수 가져오기

    /**
     * 설 명 : 팀원 탭 리스트 연결 함수.<br>
     * 입 력 : 없음.<br>
     * 반 환 : 없음.
     */
    private void setTeamListItem() {
        deptList.clear();//부서정보 초기화
        // Rebuilds the adapter over the cleared and refilled list, with the shared selection lists
        // and handler h.
        dbTeam.queryTeamList(deptList, g.userId);//DB에서 부서정보를 가져옴
        teamAdapter = new TeamAdapter(activity, deptList, selectIdList, selectCompanyIdList, userDb, h);//어댑터
        list_team.setAdapter(teamAdapter);
        list_team.setGroupIndicator(null);

        list_team.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition,
                                        long id) {
                Log.i(TAG, groupPosition + "");

                // Remembers the tapped department so onResume can reopen it.
                final int bridgePositionNm = groupPosition;// 클릭한 그룹 위치 값 저장
                connectionBridgePosition(bridgePositionNm);
                // Returning false lets the list expand or collapse the group as usual.
                return false;
            }
        });

        //close
        list_team.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {
            @Override
            public void onGroupCollapse(int groupPosition) {
                Log.i(TAG, groupPosition + "");
                int share = groupPosition;

                // Any collapse stores 100. For example, collapsing group 3 gives share 3, then
                // 100, so onResume reopens nothing.
                if (share != 100)
                    share = 100;

                connectionBridgePosition(share);
            }
        });
        teamAdapter.notifyDataSetChanged();
    }

    /**
     * Flips select mode. Turning it off tells the host 3 and clears the chosen ids and the checks,
     * so the caller must pass a non-null handler.
     */
    public void toggleSelectMode(Handler h) {
        mainHandler = h;
        if (TeamAdapter.check_Chart == 0) {
            TeamAdapter.check_Chart = 1; //메신져 버튼 클릭시 TeamAdapter.check_Chart = 1
        } else {
            TeamAdapter.check_Chart = 0;
            mainHandler.sendEmptyMessage(3);
            selectIdList.clear(); //메신져 버튼 눌렸을경우 리스트 선택 초기화.

            for (int j = 0; j < deptList.size(); j++)
                deptList.get(j).setIs_check(false);

        }
        teamAdapter.notifyDataSetChanged();
    }

    /**
     * Reads the department list on a worker thread and then posts 3 so the adapter refreshes on
     * the UI thread.
     */
    private void setDate() {
        new Thread() {
            public void run() {
                try {
                    dbTeam.queryTeamList(deptList, g.userId);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    h.sendEmptyMessage(3);
                }
            }
        }.start();
    }

    /**
     * Stores the position read later by onResume through getBridgePosition.
     */
    private void connectionBridgePosition(int position) {
        sendPosition = position;
    }

    private int getBridgePosition() {
        return sendPosition;
    }
}
