/*
 * Pairs a user record with a selection flag.
 */
package aspn.mobile.dpmshellcom.view.adapter.bean;

import aspn.mobile.dpmshellcom.db.bean.UserDbBean;

public class FavoriteBean {

	private boolean isSelected;
	private UserDbBean bean;
}
