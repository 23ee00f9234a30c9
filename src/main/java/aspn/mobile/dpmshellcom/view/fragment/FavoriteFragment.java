/*
 * Shows the current user's bookmarked contacts in a grid, lets the user select several of them,
 * and sends the selection either to a group-assignment request or to the chat screen. A check
 * handler given to FavoriteListAdapter reports each tap as an ID/companyId bundle, and
 * toggleUserSelect keeps these in two parallel lists. The static FavoriteListAdapter.check_Chart
 * flag, flipped by toggleSelectMode, decides whether selection mode is on. addGroup opens a group
 * dialog wired to the inner handler: message 1 posts the selection for each chosen group on a
 * worker thread, which then signals the host handler and sends message 2 to redraw the grid.
 * setData reloads the bookmarks on every onStart and resets the selection.
 */
package aspn.mobile.dpmshellcom.view.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.Toast;

import aspn.mobile.dpmshellcom.R;
import aspn.mobile.dpmshellcom.activity.DetailActivity;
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
import aspn.mobile.dpmshellcom.view.adapter.FavoriteListAdapter;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;

public class FavoriteFragment extends Fragment {
	private static String TAG = "FravoriteFragment";
	/**
	 * Backing list handed to FavoriteListAdapter in onCreate. setData clears and refills it in
	 * place, so the adapter and the click listener keep indexing the same list instance.
	 */
	public ArrayList<UserDbBean> userLists = null;
    private FavoriteListAdapter adapter;
	public UserDb userDB;
	private MainActivity mainActivity;
	private LinearLayout wrapEmpty;
	private GridView listFavorite;
    /**
     * Created fresh by addGroup for the group dialog to fill. The worker thread under message 1
     * posts the whole selection once for each entry in it.
     */
    private ArrayList<GroupDbBean> addGrp;
    private ArrayList<GroupDbBean> groupList;
    private GroupDb groupDB;
    private RequestQueue queue;
    /**
     * Host handler supplied by toggleSelectMode. It receives 2 while any contact is selected and 3
     * when the selection becomes empty or is reset.
     */
    private Handler mainHandler;
    private AspnToast toast;
    /**
     * Parallel to selectCompanyIdList: index i of both lists belongs to the same contact, so
     * entries are always added and removed in pairs.
     */
    private ArrayList<String> selectIdList = new ArrayList<>();
    private ArrayList<String> selectCompanyIdList = new ArrayList<>();

    @SuppressLint("HandlerLeak")
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // 그룹 설정 비동기 처리
                    Thread groupSetThread = new Thread() {
                        @Override
                        public void run() {
                            try {
                                ActivityController ac = new ActivityController(globals.userId, globals.userKey, mainActivity);
                                for (int i = 0; i < addGrp.size(); i++) {
                                    // The comma-joined strings are rebuilt for every group and
                                    // come out the same each time. For example, ids [a, b] become
                                    // "a,b," and then "a,b" once substring cuts the trailing
                                    // comma.
                                    StringBuffer buf = new StringBuffer();
                                    StringBuffer cListBuf = new StringBuffer();
                                    for (int j = 0; j < selectIdList.size(); j++){
                                        buf.append(selectIdList.get(j)).append(",");
                                    }
                                    for (int k = 0; k < selectCompanyIdList.size(); k++){
                                        cListBuf.append(selectCompanyIdList.get(k)).append(",");
                                    }
                                    // With an empty selection, length() - 1 is -1 and substring
                                    // throws, so the catch only prints the trace. addGroup opens
                                    // the dialog only when at least one id is selected.
                                    int result
                                            = ac.postAddGroup(addGrp.get(i),
                                            buf.toString().substring(0, buf.length() - 1),
                                            cListBuf.toString().substring(0, cListBuf.length() - 1));

                                    // 결과처리
                                    if(1 == result) {
                                        groupDB.updateGroup(selectIdList, addGrp.get(i).getUserGrpNo());
                                        toast.showToast(R.string.group_add_success);
                                    } else if(2 == result) {
                                        toast.showToast(R.string.group_invalid_data);
                                    } else {
                                        toast.showToast(R.string.group_add_fail);
                                    }
                                }

                                // After every group has been posted, the ids are cleared and each
                                // item's selected flag is reset, so the next selection starts
                                // empty.
                                selectIdList.clear();
                                selectCompanyIdList.clear();
                                for(int j = 0; j< userLists.size(); j++){
                                    userLists.get(j).setIsSelected(false);
                                }
                                mainHandler.sendEmptyMessage(3);
                            } catch (Exception e) {
                                e.printStackTrace();
                            } finally {
                                // 결과를 메인 쓰레드로 전달 한다 왜 핸들러 호출 하는가
                                // GUI 객체 생성/수정 불가에 대한 우회적인 처리 방법
                                handler.sendEmptyMessage(2);
                            }
                        }
                    };
                    // 스레드 시작
                    groupSetThread.start();
                    break;

                // 그룹작업 완료 후 처리
                case 2:
                    // Runs on the main thread, so the grid is redrawn there after the worker
                    // thread has changed the items' selected flags.
                    adapter.notifyDataSetChanged();
                    break;

                case 3:
                    ProgressDialog.show(mainActivity, null,
                            getResources().getString(R.string.loading), true, false);
                    break;
            }
        }
    };
    /**
     * Process-wide singleton that supplies the userId for the database queries, and the userId and
     * userKey for the server request.
     */
    private final Globals globals = Globals.getInstance();

    public static FavoriteFragment newInstance() {
		return new FavoriteFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast requires the host to be a MainActivity. onCreate relies on mainActivity having
        // been set here first.
        mainActivity = (MainActivity) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // Created before the adapter so that the adapter and this fragment share one list.
        userLists = new ArrayList<UserDbBean>();
        groupDB = new GroupDb(mainActivity);
		userDB = new UserDb(mainActivity);
        toast = new AspnToast(mainActivity);
        // The Volley request queue is created once per fragment and handed to the adapter together
        // with the list.
        queue = Volley.newRequestQueue(mainActivity);
        adapter = new FavoriteListAdapter(mainActivity, userLists, queue);
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_favorite, container, false);
		wrapEmpty = (LinearLayout) v.findViewById(R.id.wrap_empty);
		listFavorite = (GridView) v.findViewById(R.id.listFavorite);
        listFavorite.setAdapter(adapter);
        listFavorite.setOnItemClickListener(new GridListOnClickListener());
        // Installs the check handler and also resets check_Chart to 0, so a newly created view
        // always starts outside selection mode.
        setAdapter();
		return v;
	}
	
    @Override
    public void onStart() {
        super.onStart();
        // Reloads on every start, then shows the empty view only when queryBookmarkCount returns 0.
        setData();

        if(userDB.queryBookmarkCount() == 0) {
			wrapEmpty.setVisibility(View.VISIBLE);
		} else {
			wrapEmpty.setVisibility(View.GONE);
		}
    }
	
	public void setData() {
        // Refills in place with the current user's users whose bookmarkYn is "Y", keeping the
        // adapter's reference valid.
        userLists.clear();
        FavoriteListAdapter.check_Chart = 0;
        userDB.queryUserList(userLists, "bookmarkYn", "Y", globals.userId);
        // Selection mode was just reset to 0, so the kept ids are dropped with it.
        selectIdList.clear();
        selectCompanyIdList.clear();

        // mainHandler is only set by toggleSelectMode, so it stays null until the first mode switch.
        if(mainHandler != null)
            mainHandler.sendEmptyMessage(3);

        adapter.notifyDataSetChanged();
    }

    private void setAdapter() {
        FavoriteListAdapter.check_Chart = 0;
        // Each message carries the tapped user's ID and companyId in its data bundle. Returning
        // false lets Handler also run its own handleMessage, which adds nothing here.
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
    }

    private void toggleUserSelect(String userId, String companyId) {

        // The user id acts as the key, so a second tap on the same user removes it. For example,
        // tapping u1, u2 and then u1 again leaves [u2] with only u2's company id.
        if(selectIdList.indexOf(userId) > -1) {
            // the company id at the same index is the one paired with this user
            int idx = selectIdList.indexOf(userId);
            selectIdList.remove(idx);
            selectCompanyIdList.remove(idx);
        } else {
            selectIdList.add(userId);
            selectCompanyIdList.add(companyId);
        }

        // mainHandler is used without a null check, so taps must come after toggleSelectMode has
        // supplied it.
        if(selectIdList.size() > 0) {
            mainHandler.sendEmptyMessage(2);
        }else{
            mainHandler.sendEmptyMessage(3);
        }
    }

    private void jumpToDetail(String userId, String companyId, String bookmarkYn) {
        Intent intent = new Intent();
        intent.putExtra("userId", userId);
        intent.putExtra("companyId", companyId);
        intent.putExtra("bookmarkYn", bookmarkYn);
        intent.setClass(mainActivity, DetailActivity.class);
        startActivity(intent);
    }
	
	// 그리드 클릭 이벤트
    private class GridListOnClickListener implements
            AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                long id) {
            // position indexes userLists directly, which lines up with the grid because the
            // adapter holds the same list.
            jumpToDetail(userLists.get(position).getUserId(), userLists.get(position).getCompanyId(), userLists.get(position).getBookmarkYn());
        }
    }

    // 그룹에 연락처 추가 리스너
    public void addGroup() {
        groupList = new ArrayList<GroupDbBean>();
        // The groups are reloaded on every call. The selection is checked first, so with nothing
        // selected the no-group message is never shown.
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
            // handler is passed so the dialog can post back to it, and message 1 is the case that
            // reads addGrp.
            du.listDialog(mainActivity, R.string.tag_add, handler, groupList,
                    addGrp, new ArrayList<GroupDbBean>());
        }
    }

    public void startChat() {

        // The network check comes first, so while offline neither the mode check nor the selection
        // check runs.
        if(!Func.isOnline(mainActivity)) {
            Toast.makeText(mainActivity,
                    "네트워크 상태를 확인 해 주세요.",
                    Toast.LENGTH_SHORT).show();
            return;
        }

        // A value of 0 means selection mode is off, and toggleSelectMode switches it to 1.
        if(FavoriteListAdapter.check_Chart == 0) {
            toast.showToast(R.string.main_change);
        } else {

            if(selectIdList.size() == 0) {
                toast.showToast(R.string.talk);
            } else {
                Intent intentTalk = new Intent(mainActivity,
                        ChatActivity.class);
                Bundle bundle = new Bundle();

                // The chat screen receives what queryMessengerId returns for the selected ids, not the
                // ids themselves.
                bundle.putSerializable(ChatActivity.USER_LIST, userDB.queryMessengerId(selectIdList));

                intentTalk.putExtras(bundle);
                startActivity(intentTalk);
                // Only the id lists are cleared after launching. The items' selected flags are
                // left as they are, unlike in toggleSelectMode.
                selectIdList.clear();
                selectCompanyIdList.clear();

            }
        }

    }

    public void toggleSelectMode(Handler handler) {
        // Stored on every call, so later taps and the worker thread report to the most recently
        // supplied host handler.
        mainHandler = handler;
        // Each call flips the shared static flag. Turning it off also sends 3 to the host, empties
        // both lists and unselects every item before the grid is redrawn.
        if (FavoriteListAdapter.check_Chart == 0) {
            FavoriteListAdapter.check_Chart = 1;
        } else {
            FavoriteListAdapter.check_Chart = 0;
            mainHandler.sendEmptyMessage(3);

            selectIdList.clear();
            selectCompanyIdList.clear();
            for (int j = 0; j < userLists.size(); j++) {
                userLists.get(j).setIsSelected(false);
            }
        }
        adapter.notifyDataSetChanged();
    }

}
