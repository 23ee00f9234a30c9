/*
 * Shows the user's groups in an expandable list read from the local group table, with a
 * placeholder when there are none, and lets the user add, rename or delete groups, remove members
 * from a group, and pick members to chat with. Handler h is the hub: the adapter and the add
 * dialog post numbered messages to it, server calls run on worker threads, and each worker ends by
 * posting 2 or 8 so the list is reloaded on the UI thread. The static GroupAdapter.check_Chart
 * flag and the historyId list hold select mode and the chosen ids. The host activity's handler,
 * given through toggleSelectMode, is told whether the selection is empty or not.
 */
package aspn.mobile.dpmshellcom.view.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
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
import aspn.mobile.dpmshellcom.view.adapter.GroupAdapter;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * 그룹탭 Fragment
 */
public class GroupFragment extends Fragment implements ExpandableListView.OnChildClickListener {
    private ExpandableListView list_Tag; // 그룹 목록 리스트
    private ProgressDialog pd; // 로딩 프로그레스 바
    private GroupDb dbSelectTag; // 그룹 DB
    /**
     * Filled in place by GroupDb.queryGroupList and shared with the adapter, so it is always
     * cleared and refilled rather than replaced; a new list object would not reach the adapter.
     */
    private ArrayList<GroupDbBean> data_List; // Adapter 데이터 리스트
    private GroupAdapter tagAdapter; // 그룹 Adapter
    private MainActivity activity;
    private AspnToast toast;
    private GroupDbBean group; // 그룹명 객체
    private UserDb userDb;

    /**
     * Shared with GroupAdapter and toggled through the check handler set in onStart; startChat
     * turns it into the chat's user list.
     */
    private ArrayList<String> historyId = new ArrayList<String>(); // 선택된 사용자 아이디

    private LinearLayout wrapEmpty;
    /**
     * Host activity's handler, assigned only in toggleSelectMode; it gets 2 when a selection
     * exists and 4 when the selection is empty or select mode ends.
     */
    private Handler mainHandler;
    /**
     * Message code that makes h toggle the soft keyboard.
     */
    private final int SHOW_INPUT_METHOD = 111;

    public static GroupFragment newInstance() {
        return new GroupFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException if the fragment is attached to any activity other
        // than MainActivity.
        this.activity = (MainActivity) activity; // Fragment it Activity 적용.
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after onAttach, so activity is already set; these helpers and the list are built
        // once and reused by every onStart.
        dbSelectTag = new GroupDb(activity); // DB 적용.
        userDb = new UserDb(activity);
        toast = new AspnToast(activity);
        data_List = new ArrayList<GroupDbBean>();// Adapter 리스트
        // 셋팅

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_tag, container, false);
        list_Tag = (ExpandableListView) v.findViewById(R.id.list_Tag);
        wrapEmpty = (LinearLayout) v.findViewById(R.id.wrap_empty);
        return v;

    }

    @Override
    public void onStart() {

        // Reloaded on every start so changes made while the tab was hidden show up; the adapter is
        // then rebuilt over this same list.
        data_List.clear(); //Adapter List 초기화
        dbSelectTag.queryGroupList(data_List);

        // 그룹 UI
        group = new GroupDbBean();
        // mainHandler stays null until toggleSelectMode supplies it.
        if (mainHandler != null) {
            mainHandler.sendEmptyMessage(4);
        }

        // Each start leaves select mode, and the flag is static, so every GroupAdapter sees the
        // change; historyId itself is not cleared here.
        GroupAdapter.check_Chart = 0;

        tagAdapter = new GroupAdapter(activity, data_List, historyId, h); // Adapter

        // The adapter reports a tapped member as an "ID" string in the message bundle. Returning
        // false passes the message on to the Handler's own handleMessage, which does nothing for
        // this plain Handler.
        tagAdapter.setCheckHandler(new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                String id = msg.getData().getString("ID");
                toggleUserSelect(id);
                return false;
            }
        }));
        list_Tag.setAdapter(tagAdapter);     // Adapt설정.
        // Null removes the default expand arrow.
        list_Tag.setGroupIndicator(null);

        list_Tag.setOnChildClickListener(this);

        // Shows the list when at least one group exists, otherwise the empty placeholder.
        if (data_List.size() > 0) {
            list_Tag.setVisibility(View.VISIBLE);
            wrapEmpty.setVisibility(View.GONE);
        }
        else {
            list_Tag.setVisibility(View.GONE);
            wrapEmpty.setVisibility(View.VISIBLE);
        }
        super.onStart();
    }

    private final Globals g = Globals.getInstance();// Global 변수 가져오기
    // 핸들 구현
    @SuppressLint("HandlerLeak")
    Handler h = new Handler() {
        // Runs on the main thread's looper. arg1 and arg2 carry list positions for messages 3, 4,
        // 6 and 7.
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // Posts the group bean created in onStart, which addGroup hands to the dialog;
                    // a result of 1 means success and any other value failure.
                    new Thread() {
                        public void run() {
                            try {

                                ActivityController ac = new ActivityController(g.userId, g.userKey, activity);
                                int i = ac.postGroup(dbSelectTag, group);

                                if (1 == i) {
                                    toast.showToast(R.string.add_group_success);
                                    if (mainHandler != null) {
                                        mainHandler.sendEmptyMessage(4);
                                    }
                                } else {
                                    toast.showToast(R.string.add_group_fail);
                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                            } finally {
                                // Always sends 2, so the list and placeholder are refreshed even
                                // when the call throws. The list is reloaded there, on the UI
                                // thread that draws it.
                                h.sendEmptyMessage(2);
                            }
                        }
                    }.start();
                    break;
                case 2: // 리스트 갱신
                    // Reloads from the database so changes written by the controller calls appear,
                    // then picks list or placeholder. For example, after the last group is deleted
                    // the size is 0 and the placeholder shows.
                    data_List.clear();
                    dbSelectTag.queryGroupList(data_List);// DB에서 그룹 목록 다시 읽기
                    tagAdapter.notifyDataSetChanged();

                    if (data_List.size() == 0) {
                        wrapEmpty.setVisibility(View.VISIBLE);
                        list_Tag.setVisibility(View.GONE);
                    }
                    else {
                        wrapEmpty.setVisibility(View.GONE);
                        list_Tag.setVisibility(View.VISIBLE);
                    }
                    break;

                case 3:// 그룹 펼치기/접기
                    int childPosition = msg.arg1;
                    int TagOption = msg.arg2;
                    // An arg2 of 0 expands the group at arg1; any other value collapses it.
                    if (TagOption == 0) {
                        list_Tag.expandGroup(childPosition);
                    }
                    else {
                        list_Tag.collapseGroup(childPosition);
                    }
                    break;
                case SHOW_INPUT_METHOD:
                    InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
                    break;
                case 4: // 그룹 이름 변경
                    // arg1 is the position in data_List of the bean to send. It is read on the
                    // worker thread, before message 2 reloads the list.
                    final int posi = msg.arg1;
                    new Thread() {
                        public void run() {
                            try {
                                ActivityController ac = new ActivityController(g.userId, g.userKey, activity);
                                int i = ac.putGroup(dbSelectTag, data_List.get(posi));
                                // Any result other than 1 counts as failure.
                                if (1 != i) {
                                    toast.showToast(R.string.revise_group_fail);
                                } else {
                                    toast.showToast(R.string.revise_group_success);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            } finally {
                                h.sendEmptyMessage(2);
                            }
                        }
                    }.start();
                    break;
                case 6: // 그룹삭제.
                    final int deleposi = msg.arg1;
                    new Thread() {
                        public void run() {
                            try {
                                ActivityController ac = new ActivityController(g.userId, g.userKey, activity);
                                // The bean is read here; the list is reloaded by message 2.
                                int i = ac.deleteGroup(dbSelectTag, data_List.get(deleposi));

                                if (1 != i) { // 서비스 적용 실패
                                    toast.showToast(R.string.delete_group_fail);
                                }
                                else {
                                    toast.showToast(R.string.delete_group_success);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            } finally {
                                h.sendEmptyMessage(2);
                            }
                        }
                    }.start();
                    break;

                case 7:
                    // Indeterminate, non-cancelable dialog kept in pd until message 8 dismisses
                    // it, so every 7 must be followed by an 8; the finally block below makes sure
                    // of that.
                    pd = ProgressDialog.show(activity, null, getResources().getString(R.string.loading), true,
                            false);
                    final int group = msg.arg1;
                    final int child = msg.arg2;
                    new Thread() {
                        public void run() {
                            try {
                                ActivityController ac = new ActivityController(g.userId, g.userKey, activity);

                                // arg1 is the group position and arg2 the member's position in
                                // that group's user list. The request carries the group number,
                                // the user id and the company id.
                                int i = ac.deleteUserGroup(data_List.get(group).getUserGrpNo(), data_List.get(group).getUserList().get(child).getUserId(), data_List.get(group).getUserList().get(child).getCompanyId());
                                if (1 == i) {
                                    // Keeps the bean reference; message 8 reloads data_List. Only its
                                    // group numbers are stored: the bean holds just the list columns.
                                    UserDbBean bean = data_List.get(group).getUserList().get(child);
                                    ac.removeGrpNo(bean, data_List.get(group).getUserGrpNo()); // 서비스로 받아온 리스트를 자신의 리스트에 저장
                                    // Saves the member's group numbers, as left by removeGrpNo,
                                    // into that user's row of the user table.
                                    userDb.updateUser(bean.getUserId(), UserDb.FIELD_USER_GRP_NO, bean.getUserGrpNo());

                                    toast.showToast(R.string.group_dele_success);
                                } else {
                                    toast.showToast(R.string.group_dele_fail);
                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                            } finally {
                                h.sendEmptyMessage(8);
                            }
                        }
                    }.start();

                    break;

                case 8:
                    // Unlike message 2, this reload leaves the visibility of the list and the
                    // placeholder unchanged.
                    pd.dismiss();
                    data_List.clear();
                    dbSelectTag.queryGroupList(data_List);// DB에서 그룹 목록 다시 읽기
                    tagAdapter.notifyDataSetChanged();
                    break;
                case 9:
                    tagAdapter.notifyDataSetChanged();
                    // In this class, check_Chart becomes 1 only through toggleSelectMode, which also
                    // sets mainHandler. The host is told 2 when someone is selected and 4 when
                    // nothing is.
                    if (GroupAdapter.check_Chart == 1) { // 쳌 차트라면
                        if (historyId.size() > 0) {
                            mainHandler.sendEmptyMessage(2);
                        }
                        else {
                            mainHandler.sendEmptyMessage(4);
                        }
                    }
                    break;
            }
        }
    };

    /**
     * Returning true marks the child click as handled. Member selection arrives through the check
     * handler set in onStart.
     */
    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {

        return true;
    }

    /**
     * Flips select mode. Turning it on only sets the flag. Turning it off also drops the chosen
     * ids, tells the host 4 and reloads data_List, so the caller must pass a non-null handler.
     */
    public void toggleSelectMode(Handler h) {
        mainHandler = h;
        if (GroupAdapter.check_Chart == 0) {
            GroupAdapter.check_Chart = 1;
        }
        else {
            GroupAdapter.check_Chart = 0;
            historyId.clear();
            mainHandler.sendEmptyMessage(4);
            data_List.clear();
            dbSelectTag.queryGroupList(data_List);
        }
        tagAdapter.notifyDataSetChanged();
    }

    public void startChat() {
        // Checks connectivity, then select mode, then that someone is chosen, with a different
        // toast for each failed check.
        if (!Func.isOnline(activity))
            Toast.makeText(activity, "네트워크 상태를 확인 해 주세요.", Toast.LENGTH_SHORT).show();
        else {

            if (GroupAdapter.check_Chart == 0) {
                toast.showToast(R.string.main_change);
            } else {
                if (historyId.size() == 0) {
                    toast.showToast(R.string.talk);
                } else {
                    Intent intentTalk = new Intent(activity, ChatActivity.class);
                    // Passing the ids through a HashSet removes repeats but may change their
                    // order; for example [a, b, a] becomes a and b in set order.
                    HashSet<String> h = new HashSet<String>(historyId);
                    historyId.clear();
                    historyId.addAll(h);
                    Bundle bundle = new Bundle();
                    bundle.putSerializable(ChatActivity.USER_LIST, userDb.queryMessengerId(historyId));
                    intentTalk.putExtras(bundle);
                    // The bundle already holds the queryMessengerId result, so the selection can be
                    // emptied before the chat starts.
                    historyId.clear();

                    startActivity(intentTalk); // 채팅 화면 이동
                }

            }
        }
    }

    public void addGroup() {

        DialogUtils du = new DialogUtils();
        // Hands the dialog the shared group bean and handler h; message 1 of h later posts that
        // bean.
        int update = 1;
        du.grpUpdate(activity, group, h, R.string.tag_title, update, -1);
    }

    /***
     * 사용자 추가용 리스트 선택시<br>
     * 사용자 아이디 저장 배열<br>
     *
     * @param userId
     *            사용자 아이디
     */
    private void toggleUserSelect(String userId) {
        // Removes the id if present, otherwise adds it, so repeated taps alternate. For example,
        // tapping u1 twice leaves historyId as it was, and this path never stores the same id
        // twice.
        if (historyId.indexOf(userId) > -1) {
            historyId.remove(historyId.indexOf(userId));
        } else {
            historyId.add(userId);
        }

    }
}
