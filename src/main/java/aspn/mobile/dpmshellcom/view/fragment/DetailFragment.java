/*
 * Shows one contact's details, loaded from the local user database by the "userId" intent extra,
 * but only while the "isLogin" preference is true; otherwise onCreate finishes the activity and
 * the other lifecycle methods skip their work. onCreate loads the user, the user's groups into
 * addGrp and all groups into groupList; onCreateView then fills the views from that user. Buttons
 * send SMS, dial, mail, save the contact to the phone book, export it by SMS, or open a group
 * dialog. Group edits go through Handler h, which the dialog, the adapter and the controller all
 * receive: h sends add and delete requests, counts the replies and reloads addGrp from the local
 * database. Memo edits are sent on a background thread when editing is done and again in onStop.
 */
package aspn.mobile.dpmshellcom.view.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.support.v4.app.Fragment;
import android.telephony.PhoneNumberUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import aspn.mobile.android.util.KeyboardUtil;
import aspn.mobile.dpmshellcom.R;
import aspn.mobile.dpmshellcom.api.VolleyTool;
import aspn.mobile.dpmshellcom.controller.ActivityController;
import aspn.mobile.dpmshellcom.controller.DetailActivityController;
import aspn.mobile.dpmshellcom.db.bean.GroupDbBean;
import aspn.mobile.dpmshellcom.db.bean.UserDbBean;
import aspn.mobile.dpmshellcom.db.service.GroupDb;
import aspn.mobile.dpmshellcom.db.service.UserDb;
import aspn.mobile.dpmshellcom.property.Globals;
import aspn.mobile.dpmshellcom.utils.AspnToast;
import aspn.mobile.dpmshellcom.utils.DialogUtils;
import aspn.mobile.dpmshellcom.utils.Func;
import aspn.mobile.dpmshellcom.utils.ImageDetailIn;
import aspn.mobile.dpmshellcom.utils.ListViewUtil;
import aspn.mobile.dpmshellcom.view.adapter.DetailGrpAdapter;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.NetworkImageView;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;

/**
 * @Description 查看个人信息
 */
public class DetailFragment extends Fragment implements TextView.OnEditorActionListener {

    private final static String TAG = "DetailFragment";

    /**
     * Guard for saving the contact: it starts at 1 and the first save tap sets it to 0, so
     * saveContact runs at most once per fragment instance.
     */
    private int flag = 1;
    /**
     * Message codes handled by h. Each must be distinct. NO_NETWORK and FAIL only show a toast.
     */
    private final int NO_NETWORK = 99;
    private final int USER_GROUP_CHANGE = 1;
    private final int LIST_DELE_GROUP = 2;
    private final int ADD_COUNT = 7;
    private final int DELE_COUNT = 8;
    private final int FAIL = 3;
    private final int LIST_DELE_NOTIFY = 4;
    private final int LIST_NOTIFY = 5;
    /**
     * Reply counters and their targets for one group change. The sizes are set and the counts
     * reset in USER_GROUP_CHANGE, and the counts are advanced by ADD_COUNT and DELE_COUNT.
     */
    private int add_group_count = 0;
    private int add_group_size = 0;
    private int dele_group_count = 0;
    private int dele_group_size = 0;

    /**
     * addGrp holds the groups shown in the list. It is filled from the user's group numbers, and
     * the same list object is handed to the adapter and the group dialog, so it must be cleared
     * and refilled in place rather than replaced.
     */
    private ListView lv_grp;// 群组
    private DetailGrpAdapter adapter;
    private ArrayList<GroupDbBean> addGrp;
    /**
     * Group numbers to remove from the user. One delete request is sent for each entry when a
     * group change runs.
     */
    private ArrayList<String> deleGrpNo;

    private AspnToast toast;
    private Intent intent;
    private UserDb userDb;
    private GroupDb groupdb;
    private UserDbBean user;

    private SharedPreferences mSharedPreferences;
    /**
     * Every group in the local database. When it is empty, the group button shows a toast instead
     * of opening the dialog.
     */
    private ArrayList<GroupDbBean> groupList;

    /**
     * userId and companyId come from the launching intent. They are used for the database lookup
     * and for the memo request.
     */
    private String userId;
    private String companyId;
    private ScrollView sv;
    private EditText et_memo;
    private ProgressDialog pd;
    private Button btn_group;
    /**
     * Photo address with the userKey appended. It stays null when the user has no photo, and it is
     * also what the enlarged photo dialog loads.
     */
    public String url;

    /**
     * A Volley queue of this fragment, created in onCreate and given to the controller. It is
     * cancelled and stopped in onDestroy; the photo itself loads through VolleyTool's image loader
     * instead.
     */
    private RequestQueue mQueue;
    private DetailActivityController controller;
    private NetworkImageView niv_photo;

    private Globals g;

    private Activity activity;

    @SuppressLint("HandlerLeak")
    Handler h = new Handler() {
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case NO_NETWORK:
                    toast.showToast(R.string.isNetwork);
                    break;
                case USER_GROUP_CHANGE:
                    add_group_size = addGrp.size();
                    dele_group_size = deleGrpNo.size();
                    add_group_count = 0;
                    dele_group_count = 0;
                    if (addGrp.size() == 0) {
                        toast.showToast(R.string.toast_no_select_group);
                    } else {
                        for (int i = 0; i < addGrp.size(); i++) {
                            // Both sides are wrapped in commas so that only whole numbers match.
                            // For example, with user groups "3,12", group "1" gives ",3,12,"
                            // containing ",1,", which is false, so it is posted; group "12"
                            // matches, so it is skipped.
                            if (!("," + user.getUserGrpNo() + ",").contains("," + addGrp.get(i).getUserGrpNo() + ",")) {
                                controller.postUserGroup(addGrp.get(i), h, user);
                            } else {
                                toast.showToast(R.string.group_invalid_data);
                                // A skipped group gets no reply, so the target is lowered. For
                                // example, with three selected groups and one already held,
                                // add_group_size becomes 2 and two ADD_COUNT replies complete the
                                // batch.
                                add_group_size -= 1;
                            }
                        }
                        // Deletions run only in this branch, so an empty selection sends no
                        // deletes either.
                        for (int j = 0; j < deleGrpNo.size(); j++) {
                            controller.deleteUserGroup(deleGrpNo.get(j), user, h);
                        }
                    }
                    break;
                case LIST_DELE_GROUP:
                    // msg.arg1 is passed to the controller unchanged, together with the shown list
                    // and the user.
                    controller.listDeleUserGroup(addGrp, msg.arg1, user, h);
                    break;
                case FAIL:
                    toast.showToast(R.string.fail);
                    break;
                case LIST_DELE_NOTIFY:
                    // The in-memory user, which was handed to the controller, is written to the
                    // local database first. Its group numbers then select which group names refill
                    // addGrp.
                    addGrp.clear();
                    userDb.insertUser(user);
                    groupdb.queryGroupNm(user.getUserGrpNo(), addGrp);
                    adapter.notifyDataSetChanged();
                    ListViewUtil.setListViewHeight(lv_grp);
                    break;
                case LIST_NOTIFY:
                    // The list is rebuilt once either the add counter or the delete counter has
                    // reached its expected size, and again when the other batch finishes. The
                    // counters are reset only when the next group change starts.
                    if (add_group_count == add_group_size || dele_group_count == dele_group_size) {
                        addGrp.clear();
                        userDb.insertUser(user);
                        groupdb.queryGroupNm(user.getUserGrpNo(), addGrp);
                        // The list may still be hidden if the user had no groups when the view was
                        // built, so the first added group makes it visible.
                        if (addGrp.size() > 0 && View.GONE == lv_grp.getVisibility()) {
                            lv_grp.setVisibility(View.VISIBLE);
                        }
                        adapter.notifyDataSetChanged();
                        ListViewUtil.setListViewHeight(lv_grp);
                    }
                    break;
                case ADD_COUNT:
                    // LIST_NOTIFY is sent exactly when the count reaches the target. With
                    // add_group_size 2, the second reply sends it and the first does not.
                    add_group_count++;
                    if (add_group_count == add_group_size) {
                        h.sendEmptyMessage(LIST_NOTIFY);
                    }
                    break;
                case DELE_COUNT:
                    dele_group_count++;
                    if (dele_group_count == dele_group_size) {
                        h.sendEmptyMessage(LIST_NOTIFY);
                    }
                    break;
            }
        };
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // When not logged in, the bare layout is returned and none of the fields used below are
        // set.
        View v = inflater.inflate(R.layout.fragment_detail, container, false);
        if (mSharedPreferences.getBoolean("isLogin", false)) {

            g = Globals.getInstance();

            ImageButton ib_message = (ImageButton) v.findViewById(R.id.ib_detail_message);
            ImageButton ib_sellphone = (ImageButton) v.findViewById(R.id.ib_detail_sellphone);
            ImageButton ib_phone = (ImageButton) v.findViewById(R.id.ib_detail_phone);
            ImageButton ib_email = (ImageButton) v.findViewById(R.id.ib_detail_email);
            niv_photo = (NetworkImageView) v.findViewById(R.id.imageView_detail_photo);
            Button btn_save = (Button) v.findViewById(R.id.btn_detail_save);
            Button btn_export = (Button) v.findViewById(R.id.btn_detail_export);

            // Each view gets its own listener instance; all of them dispatch on the view id.
            ib_message.setOnClickListener(new DetailClickListener());
            ib_sellphone.setOnClickListener(new DetailClickListener());
            ib_phone.setOnClickListener(new DetailClickListener());
            ib_email.setOnClickListener(new DetailClickListener());
            btn_save.setOnClickListener(new DetailClickListener());
            btn_export.setOnClickListener(new DetailClickListener());
            niv_photo.setOnClickListener(new DetailClickListener());

            TextView tv_name = (TextView) v.findViewById(R.id.tv_detail_name);
            TextView tv_post = (TextView) v.findViewById(R.id.tv_detail_post);
            TextView tv_group = (TextView) v.findViewById(R.id.tv_detail_group);
            TextView tv_keyword = (TextView) v.findViewById(R.id.tv_detail_keyword);
            TextView tv_birthday = (TextView) v.findViewById(R.id.tv_detail_birthday);

            Button btn_mobile = (Button) v.findViewById(R.id.btn_detail_mobile);
            Button btn_phone = (Button) v.findViewById(R.id.btn_detail_phone);
            Button btn_email = (Button) v.findViewById(R.id.btn_detail_email);

            sv = (ScrollView) v.findViewById(R.id.scrollView_detail);


            lv_grp = (ListView) v.findViewById(R.id.lv_datail_group);
            // The adapter shares addGrp, so later clear-and-refill steps followed by
            // notifyDataSetChanged update these rows.
            lv_grp.setAdapter(adapter);
            if (addGrp.size() > 0) {
                lv_grp.setVisibility(View.VISIBLE);
                ListViewUtil.setListViewHeight(lv_grp);
            }

            // Puts the scroll view at the top of the page.
            sv.smoothScrollTo(0, 0);

            btn_group = (Button) v.findViewById(R.id.btn_group_name);
            btn_group.setOnClickListener(new DetailClickListener());
            et_memo = (EditText) v.findViewById(R.id.et_detail_memo);
            et_memo.setOnEditorActionListener(this);
            // "".equals(null) is false, so a null address passes the first test and fails the
            // second. url then stays null and the default image set below is shown.
            if (!"".equals(user.getPhotoUrl()) && user.getPhotoUrl() != null) {
                url = user.getPhotoUrl() + "?userKey=" + g.userKey;
            }
            niv_photo.setDefaultImageResId(R.drawable.no_photo);
            niv_photo.setErrorImageResId(R.drawable.no_photo);
            niv_photo.setImageUrl(url, VolleyTool.getInstance(activity).getImageLoader());
            tv_name.setText(user.getName());
            tv_post.setText(user.getOccpgrdDesc());
            tv_group.setText(user.getDeptNm());

            // Only an exactly empty keyword hides the field.
            if ("".equals(user.getKeyword())) {
                tv_keyword.setVisibility(View.GONE);
            } else {
                tv_keyword.setText(user.getKeyword());
                tv_keyword.setVisibility(View.VISIBLE);
            }


            tv_birthday.setText("Birth " + user.getBirthDate());

            // Each number or address is formatted and recoloured only when it is non-empty;
            // otherwise the button keeps its layout text.
            if (!"".equals(user.getMobileNo())) {

                btn_mobile.setTextColor(getResources().getColor(R.color.text_group));
                btn_mobile.setText(PhoneNumberUtils.formatNumber(user.getMobileNo()));
            }

            if (!"".equals(user.getPhoneNo())) {

                btn_phone.setTextColor(getResources().getColor(R.color.text_group));
                btn_phone.setText(PhoneNumberUtils.formatNumber(user.getPhoneNo()));
            }

            if (!"".equals(user.getEmail())) {

                btn_email.setTextColor(getResources().getColor(R.color.text_group));
                btn_email.setText(user.getEmail());
            }
            et_memo.setText(user.getMemo());

        }
        return v;
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The stored activity is what onCreate and later methods use, and onAttach runs before
        // onCreate.
        this.activity = activity;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The early finish leaves every field below null, which is why the later lifecycle methods
        // check isLogin again.
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (!mSharedPreferences.getBoolean("isLogin", false)) {
            getActivity().finish();
        } else {
            intent = activity.getIntent();
            userId = intent.getStringExtra("userId");
            companyId = intent.getStringExtra("companyId");
            userDb = new UserDb(activity);
            groupdb = new GroupDb(activity);
            toast = new AspnToast(activity);
            groupList = new ArrayList<>();
            addGrp = new ArrayList<>();
            deleGrpNo = new ArrayList<>();
            // The user must exist in the local database, because its group numbers are read
            // straight away to fill addGrp before the adapter is built over that list.
            user = userDb.get(userId);
            groupdb.queryGroupNm(user.getUserGrpNo(), addGrp);
            adapter = new DetailGrpAdapter(activity, addGrp, h);
            groupdb.queryGroup(groupList);
            mQueue = Volley.newRequestQueue(activity);
            // The controller comes from getInstance and receives this fragment's queue.
            controller = DetailActivityController.getInstance(activity, mQueue);
        }

    }

    /**
     * @Description 短信导出
     */
    private void exportData() {
        // Opens an SMS composer with no recipient. The body has four lines: the name, then the
        // phone, mobile and email values, each after its string-resource label. An empty value
        // still gets its label line, and a null value appends the text "null".
        Intent in = new Intent(Intent.ACTION_SENDTO,
                Uri.parse("smsto:"));
        StringBuffer buf = new StringBuffer();
        buf.append(user.getName()).append("\n");
        buf.append(getString(R.string.phone));
        buf.append(user.getPhoneNo()).append("\n");
        buf.append(getString(R.string.mobile));
        buf.append(user.getMobileNo()).append("\n");
        buf.append(getString(R.string.email));
        buf.append(user.getEmail());
        in.putExtra("sms_body", buf.toString());
        startActivity(in);

    }


    /**
     * @Description 保存联系人
     */
    private void saveContact() {
        try {
            ContentValues values = new ContentValues();
            // An empty raw contact is inserted first to get an id, and each data row below links
            // to it through RAW_CONTACT_ID.
            Uri rawContactUri = activity.getContentResolver().insert(RawContacts.CONTENT_URI, values);
            long rawContactId = ContentUris.parseId(rawContactUri);
            if (!"".equals(user.getName())) {
                values.clear();
                values.put(Data.RAW_CONTACT_ID, rawContactId);
                values.put(Data.MIMETYPE,
                        StructuredName.CONTENT_ITEM_TYPE);
                values.put(StructuredName.GIVEN_NAME, user.getName()); // 联系人名字
                activity.getContentResolver().insert(
                        ContactsContract.Data.CONTENT_URI, values);
            }
            // 向联系人URI添加电话号码
            if (!"".equals(user.getPhoneNo())) {
                values.clear();
                values.put(Data.RAW_CONTACT_ID, rawContactId);
                values.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
                values.put(Phone.NUMBER, user.getPhoneNo());
                // DATA2 is the type column for phone and email rows, so TYPE_WORK and TYPE_MOBILE
                // tell the two numbers apart.
                values.put(Data.DATA2, Phone.TYPE_WORK);
                activity.getContentResolver().insert(
                        ContactsContract.Data.CONTENT_URI, values);
            }
            if (!"".equals(user.getMobileNo())) {
                values.clear();
                values.put(Data.RAW_CONTACT_ID, rawContactId);
                values.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
                values.put(Phone.NUMBER, user.getMobileNo());
                values.put(Data.DATA2, Phone.TYPE_MOBILE);
                activity.getContentResolver().insert(
                        ContactsContract.Data.CONTENT_URI, values);
            }
            if (!"".equals(user.getEmail())) {
                values.clear();
                values.put(Data.RAW_CONTACT_ID, rawContactId);
                values.put(Data.MIMETYPE, Email.CONTENT_ITEM_TYPE);
                values.put(Email.DATA1, user.getEmail());
                values.put(Data.DATA2, Email.TYPE_WORK);
                activity.getContentResolver().insert(
                        ContactsContract.Data.CONTENT_URI, values);
            }
            // The success toast is inside the try, so any failed insert prints a stack trace and
            // shows nothing to the user.
            toast.showToast(R.string.detail_save_toast);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    @Override
    public void onStop() {
        super.onStop();
        // The memo is sent only when it differs from the stored value and the device is online.
        // putMemo returns its result directly, so the call runs on its own thread. Without a login
        // et_memo and user were never set, as onCreateView and onDestroy know.
        if (mSharedPreferences.getBoolean("isLogin", false)
                && !et_memo.getText().toString().equals(user.getMemo()) && Func.isOnline(activity)) {
            sendMemo();
        }


    }

    /**
     * The thread reads et_memo three times, so the text that is sent and the text that is stored
     * are each read at the time of the call.
     */
    private void sendMemo() {
        new Thread() {
            public void run() {
                try {
                    int i;
                    // g is assigned only in onCreateView, and only while logged in.
                    ActivityController ac = new ActivityController(g.userId, g.userKey, activity);
                    i = ac.putMemo(userId, companyId, et_memo.getText().toString());
                    // The local copy and the in-memory user are updated only when the server returns
                    // 1, so a failed send leaves the old memo stored.
                    if (1 == i) {
                        userDb.updateUser(userId, UserDb.FIELD_MEMO, et_memo.getText().toString());
                        user.setMemo(et_memo.getText().toString());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            ;
        }.start();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mSharedPreferences.getBoolean("isLogin", false)) {
            // Cancels the Volley requests tagged with this activity and stops the queue's threads.
            mQueue.cancelAll(activity);
            mQueue.stop();
        } else {
            Toast.makeText(getActivity(), R.string.not_login, Toast.LENGTH_SHORT).show();
        }

    }

    private class DetailClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            Intent in;
            switch (v.getId()) {

                // Opens the enlarged photo dialog with url, which may be null.
                case R.id.imageView_detail_photo:
                    ImageDetailIn imageDetailIn = new ImageDetailIn(activity, DetailFragment.this.url,
                            R.style.myDialogStyle);
                    imageDetailIn.show();
                    break;


                case R.id.ib_detail_message:
                    // These buttons check for null as well as empty, whereas the display code
                    // checks only for empty.
                    if (null != user.getMobileNo() && !"".equals(user.getMobileNo())) {
                        in = new Intent(Intent.ACTION_SENDTO,
                                Uri.parse("smsto:" + user.getMobileNo()));
                        startActivity(in);
                    } else {
                        toast.showToast(R.string.no_phone);
                    }
                    break;

                case R.id.ib_detail_sellphone:
                    if (null != user.getMobileNo() && !"".equals(user.getMobileNo())) {
                        in = new Intent(Intent.ACTION_DIAL,
                                Uri.parse("tel:" + user.getMobileNo()));
                        startActivity(in);
                    } else {
                        toast.showToast(R.string.no_phone);
                    }
                    break;
                case R.id.ib_detail_phone:
                    if (null != user.getPhoneNo() && !"".equals(user.getPhoneNo())) {
                        in = new Intent(Intent.ACTION_DIAL,
                                Uri.parse("tel:" + user.getPhoneNo()));
                        startActivity(in);
                    } else {
                        toast.showToast(R.string.no_phone);
                    }
                    break;
                case R.id.ib_detail_email:
                    if (null != user.getEmail() && !"".equals(user.getEmail())) {
                        in = new Intent(Intent.ACTION_SENDTO,
                                Uri.parse("mailto:" + user.getEmail()));
                        startActivity(in);
                    } else {
                        toast.showToast(R.string.no_email);
                    }
                    break;

                case R.id.btn_group_name:
                    if (groupList.size() == 0) {
                        toast.showToast(R.string.no_group);
                    } else {
                        DialogUtils du = new DialogUtils();
                        // The dialog receives all groups, the shown groups, the delete list and h,
                        // through which group changes come back to this fragment.
                        du.listDialog(activity, R.string.tag_add, h, groupList, addGrp, deleGrpNo);
                    }
                    break;
                case R.id.btn_detail_save:
                    // Dropping flag before the save means a second tap, even after a failed save,
                    // adds no second contact.
                    if (1 == flag) {
                        flag = 0;
                        saveContact();
                    }
                    break;
                case R.id.btn_detail_export:
                    // Export has no guard and opens a new composer on each tap.
                    exportData();
                    break;
            }
        }
    }


    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // As in onStop, the memo is sent on its own thread.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            sendMemo();
            // Focus is cleared before the keyboard is hidden, so the field no longer holds the
            // cursor once the keyboard is gone.
            et_memo.clearFocus();
            KeyboardUtil.hideKeyboard(activity, et_memo);
        }
        return false;
    }
}
