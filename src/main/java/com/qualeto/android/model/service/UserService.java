/*
 * Keeps the app's session state: a cookie and identifier, plus the user object when an account is
 * signed in. It persists that state as JSON in one file and mirrors it into the HTTP helper's
 * cookie and the file helper's private cache path. updateUserInfo writes the state,
 * checkAuthentication restores it from the file when the HTTP helper has no cookie yet, and
 * logoutAndClean clears all of it. A flag set by markUserInfoInvalid makes the login checks report
 * false until the next update or logout, without dropping the cached info. It also produces a
 * device id kept on external storage.
 */
package com.qualeto.android.model.service;

import android.app.NotificationManager;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.qualeto.android.commons.R;
import com.qualeto.android.model.helper.FileHelper;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.android.model.helper.NetworkHelper;
import com.qualeto.android.model.helper.PreferencesHelper;
import com.qualeto.android.util.Logger;
import com.qualeto.android.util.Utils;
import com.qualeto.model.domain.mobile.MobileUser;
import com.qualeto.model.service.JacksonMapper;

import java.io.IOException;
import java.util.UUID;

@Singleton
public class UserService {

  /**
   * Session of a signed-in account; the package-private no-argument constructor is what lets the
   * JSON mapper rebuild it when checkAuthentication reads the file.
   */
  public static final class LoginUserInfo extends AppUserInfo {

    private MobileUser user;

    private String email;

    LoginUserInfo() {
    }

    public LoginUserInfo(MobileUser user, String email, String cookie, String identifier) {
      super(cookie, identifier);
      this.user = user;
      this.email = email;
    }

    public MobileUser getUser() {
      return user;
    }

    public void setUser(MobileUser user) {
      this.user = user;
    }

    public String getEmail() {
      return email;
    }

    /**
     * A session saved without an email counts as foreign, for example one built with a user but a
     * null email.
     */
    public boolean isForeignUser() {
      return email == null;
    }

  }

  /**
   * Base session holding only the cookie and identifier; getCookie is package-private, so only
   * this service reads the cookie back.
   */
  public static class AppUserInfo {

    private String cookie;

    private String identifier;

    AppUserInfo() {
    }

    public AppUserInfo(String cookie, String identifier) {
      this.cookie = cookie;
      this.identifier = identifier;
    }

    String getCookie() {
      return cookie;
    }

    public void setCookie(String cookie) {
      this.cookie = cookie;
    }

    public String getIdentifier() {
      return identifier;
    }

  }

  private static final String DEVICE_ID_FILENAME = "libs/com.qualeto.android.deviceId.db";

  public static final String APP_USER_INFO_FILENAME = "app_user_info";

  private static final Logger logger = new Logger(UserService.class);

  private PreferencesHelper prefHelper;

  private HttpHelper httpHelper;

  private FileHelper fileHelper;

  private NetworkHelper networkHelper;

  private JacksonMapper jacksonMapper;

  private NotificationManager notificationManager;

  /**
   * Cleared by updateUserInfo and logoutAndClean; while true, checkAuthentication, isLoggedIn and
   * getLoginUserInfo all report no session.
   */
  private boolean userInfoInvalid;

  /**
   * Set only when the saved or updated info carries a user, so isLoggedIn stays false for sessions
   * that have just a cookie and identifier.
   */
  private LoginUserInfo cachedLoginUserInfo;

  @Inject
  public UserService(HttpHelper httpHelper, FileHelper fileHelper,
                     PreferencesHelper prefHelper, NetworkHelper networkHelper,
                     JacksonMapper jacksonMapper, NotificationManager notificationManager) {
    this.httpHelper = httpHelper;
    this.fileHelper = fileHelper;
    this.prefHelper = prefHelper;
    this.networkHelper = networkHelper;
    this.jacksonMapper = jacksonMapper;
    this.notificationManager = notificationManager;
  }

  /**
   * Resets the invalid flag as well, so a later login is not reported invalid. It cancels the news
   * and notification entries that BaseMessageReceiver posts under the same ids.
   */
  public void logoutAndClean() {
    cachedLoginUserInfo = null;
    userInfoInvalid = false;
    prefHelper.removeAll();
    httpHelper.setCookie(null);
    fileHelper.setPrivateCachePath(null);
    fileHelper.delete(APP_USER_INFO_FILENAME, false);
    notificationManager.cancel(R.id.notify_news);
    notificationManager.cancel(R.id.notify_notification);
  }

  public void markUserInfoInvalid() {
    userInfoInvalid = true;
  }

  public boolean isUserInfoInvalid() {
    return userInfoInvalid;
  }

  /**
   * The cache path follows the user's name when a LoginUserInfo with a user is given, otherwise
   * the identifier; in the second case the cached login info is left as it was. The helpers are
   * updated before the file write, so they already hold the new session if the write throws.
   */
  public void updateUserInfo(AppUserInfo userInfo) throws IOException {
    userInfoInvalid = false;

    httpHelper.setCookie(userInfo.getCookie());
    if (userInfo instanceof LoginUserInfo && ((LoginUserInfo) userInfo).getUser() != null) {
      LoginUserInfo loginUserInfo = (LoginUserInfo) userInfo;
      fileHelper.setPrivateCachePath(loginUserInfo.getUser().getName());

      cachedLoginUserInfo = loginUserInfo;
    } else {
      fileHelper.setPrivateCachePath(userInfo.getIdentifier());
    }
    fileHelper.write(jacksonMapper.toJson(userInfo), APP_USER_INFO_FILENAME, false);
  }

  /**
   * The checks run in order: an invalid flag wins, then a cookie already held by the HTTP helper,
   * and only then the saved file. A parse failure surfaces as an unchecked exception. Restoring
   * from the file sets the same cookie and cache path that updateUserInfo would.
   */
  public boolean checkAuthentication() {
    if (isUserInfoInvalid()) {
      return false;
    }
    if (httpHelper.getCookie() != null) {
      return true;
    }

    LoginUserInfo userInfo;
    try {
      userInfo = fileHelper.read(APP_USER_INFO_FILENAME, LoginUserInfo.class);
    } catch (JacksonMapper.JacksonException e) {
      logger.d(e);
      throw new RuntimeException(e);
    }

    if (userInfo.getCookie() == null) {
      return false;
    }

    httpHelper.setCookie(userInfo.getCookie());
    MobileUser user = userInfo.getUser();
    if (user != null) {
      fileHelper.setPrivateCachePath(user.getName());
      cachedLoginUserInfo = userInfo;
    } else {
      fileHelper.setPrivateCachePath(userInfo.getIdentifier());
    }

    return true;
  }

  /**
   * Relies on getLoginUserInfo returning non-null, which needs a cached login that is not marked
   * invalid.
   */
  public void updateUser(MobileUser user) throws IOException {
    LoginUserInfo info = getLoginUserInfo();
    info.setUser(user);
    updateUserInfo(info);
  }

  public boolean isLoggedIn() {
    if (isUserInfoInvalid()) {
      return false;
    }
    return cachedLoginUserInfo != null;
  }

  /**
   * Hides the cached login while marked invalid instead of discarding it; the next updateUserInfo
   * clears the flag.
   */
  public LoginUserInfo getLoginUserInfo() {
    if (!isUserInfoInvalid()) {
      return cachedLoginUserInfo;
    }
    return null;
  }

  /**
   * Reads the saved file as the base type and touches no helper state; a file with no cookie
   * yields null.
   */
  public AppUserInfo getAppUserInfo() {
    AppUserInfo userInfo;
    try {
      userInfo = fileHelper.read(APP_USER_INFO_FILENAME, AppUserInfo.class);
    } catch (JacksonMapper.JacksonException e) {
      logger.d(e);
      throw new RuntimeException(e);
    }

    if (userInfo.getCookie() == null) {
      return null;
    }

    return userInfo;
  }

  /**
   * A stored id wins, and a read failure is treated like a missing one. Otherwise the id is the
   * MD5 hex of the MAC address, or a random UUID when that is null. The UUID gets a "#" prefix
   * when external storage is unavailable. The new id is saved, and a failed save is only logged,
   * so a later call may compute a different id.
   */
  public String getDeviceId() {
    String deviceId = null;
    try {
      deviceId = fileHelper.readFromExternalStorage(DEVICE_ID_FILENAME);
    } catch (IOException e) {
    }

    if (deviceId != null) {
      return deviceId;
    }

    String macAddress = networkHelper.getMacAddress();
    deviceId = Utils.getMD5Hex(macAddress);
    if (deviceId == null) {
      deviceId = UUID.randomUUID().toString();
      if (!fileHelper.isExtStorageAvailable()) {
        deviceId = "#" + deviceId;
      }
    }
    try {
      fileHelper.writeToExternalStorage(deviceId, DEVICE_ID_FILENAME);
    } catch (IOException e) {
      logger.e("Fail to save deviceId: " + deviceId, e);
    }

    return deviceId;
  }
}
