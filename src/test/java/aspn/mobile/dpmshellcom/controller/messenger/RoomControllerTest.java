/*
 * Exercises RoomController.getRoomId and RoomUserDb's membership check on rooms written straight
 * into the database. getRoomId is given messenger ids, so the test first stores users whose
 * messenger ids lead to u1 and u2 before room member rows can match them.
 */
package aspn.mobile.dpmshellcom.controller.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import aspn.mobile.dpmshellcom.db.bean.RoomUserDbBean;
import aspn.mobile.dpmshellcom.db.bean.UserDbBean;
import aspn.mobile.dpmshellcom.db.service.RoomUserDb;
import aspn.mobile.dpmshellcom.db.service.UserDb;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RoomControllerTest {

	@Test
	public void getRoomIdFindsOnlyRoomWithExactlyTheseMembers() {
		Context ctx = RuntimeEnvironment.getApplication();
		UserDb userDb = new UserDb(ctx);
		RoomUserDb roomUserDb = new RoomUserDb(ctx);
		for (String id : new String[] { "u1", "u2" }) {
			UserDbBean user = new UserDbBean();
			user.setUserId(id);
			user.setMessengerId(id + "@localhost");
			userDb.insOrUpd(user);
		}
		// The pair room holds u1 and u2, while single holds only u1, so a match has to cover the
		// whole member set and not just include one member.
		roomUserDb.insOrUpd(member("pair@conference.localhost", "u1"));
		roomUserDb.insOrUpd(member("pair@conference.localhost", "u2"));
		roomUserDb.insOrUpd(member("single@conference.localhost", "u1"));

		RoomController controller = new RoomController(ctx);
		assertEquals("pair@conference.localhost",
				controller.getRoomId(new ArrayList<String>(Arrays.asList("u2@localhost", "u1@localhost"))));
		// u2 alone has no room with only that member (it is only in pair, together with u1), so
		// the result is the empty string, not null.
		assertEquals("", controller.getRoomId(new ArrayList<String>(Arrays.asList("u2@localhost"))));
	}

	@Test
	public void aMemberIsFoundInItsOwnRoomOnly() {
		RoomUserDb roomUserDb = new RoomUserDb(RuntimeEnvironment.getApplication());
		roomUserDb.insOrUpd(member("pair@conference.localhost", "u1"));
		assertTrue(roomUserDb.isUserOfRoomExist("pair@conference.localhost", "u1"));
		// Membership is keyed by room as well as user, so the same user in another room id is not
		// found.
		assertFalse(roomUserDb.isUserOfRoomExist("other@conference.localhost", "u1"));
	}

	/**
	 * Sets both roomUserId and userId to the same user id.
	 */
	private RoomUserDbBean member(String roomId, String userId) {
		RoomUserDbBean bean = new RoomUserDbBean();
		bean.setRoomId(roomId);
		bean.setRoomUserId(userId);
		bean.setUserId(userId);
		return bean;
	}
}
