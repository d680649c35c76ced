/*
 * Bridges a native game layer to the BCNet base class: each public command takes a JSONObject of
 * parameters, calls the matching base-class operation with a listener, and each listener callback
 * builds a JSON reply that BCNetNDKHelper.SendMessageWithParameters sends under an event name such
 * as "onLoginComplete". Replies carry the caller's "listenerId" so the native side can route them
 * back to the request that started them. One instance is created by init, stored both here and in
 * BCNet.instance, and registered with BCNetNDKHelper as its receiver. Enum results and errors
 * cross the bridge as ordinal integers, so the native side depends on each enum's declaration
 * order.
 */
package kr.co.meldator.net;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kr.co.meldator.net.exception.BCNetNotInitializedException;
import kr.co.meldator.net.exception.BCNetNotLoginException;
import kr.co.meldator.net.interfaces.BCNetCheckNicknameListener;
import kr.co.meldator.net.interfaces.BCNetCheckVersionListener;
import kr.co.meldator.net.interfaces.BCNetDataListener;
import kr.co.meldator.net.interfaces.BCNetFacebookListener;
import kr.co.meldator.net.interfaces.BCNetInitializer;
import kr.co.meldator.net.interfaces.BCNetLoginCompleteListener;
import kr.co.meldator.net.interfaces.BCNetLoginListener;
import kr.co.meldator.net.interfaces.BCNetPaymentListener;
import kr.co.meldator.net.interfaces.BCNetRegisterListener;
import kr.co.meldator.net.interfaces.BCNetServerTimeListener;
import kr.co.meldator.net.util.BCNetDataPack;
import kr.co.meldator.net.util.BCNetNDKHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 네트워킹 라이브러리 NDK
 */
public class BCNetNDK extends BCNet {
  /**
   * The single bridge object. init sets it the first time it runs, and destroy clears it.
   */
  private static BCNetNDK instance = null;
  /**
   * Optional hook run after the login reply has been sent. It is null when the two-argument init
   * created the instance.
   */
  private BCNetLoginCompleteListener loginCompleteListener;
  /**
   * Checks the field once without the lock and again while holding BCNet.class, so only the first
   * caller constructs the object. Later calls return the existing instance and ignore their
   * arguments.
   */
  public static BCNet init(BCNetInitializer initializer, BCNetSocialPlatform socialPlatform) {
    if(instance == null) {
      synchronized(BCNet.class) {
        if(instance == null) {
          instance = new BCNetNDK(initializer, socialPlatform, null);
          // Publishes the same object through the base class's static field, so code that reaches
          // BCNet.instance sees this bridge.
          BCNet.instance = instance;
          // Registers this object as the receiver that BCNetNDKHelper delivers native messages to.
          BCNetNDKHelper.SetNDKReciever(instance);
        }
      }
    }
    return instance;
  }
  /**
   * Same creation path as the two-argument init, but keeps a login-complete hook. Whichever init
   * runs first decides whether a hook exists, because later calls return the instance that already
   * exists.
   */
  public static BCNet init(BCNetInitializer initializer, BCNetSocialPlatform socialPlatform, BCNetLoginCompleteListener loginCompleteListener) {
    if(instance == null) {
      synchronized(BCNet.class) {
        if(instance == null) {
          instance = new BCNetNDK(initializer, socialPlatform, loginCompleteListener);
          BCNet.instance = instance;
          BCNetNDKHelper.SetNDKReciever(instance);
        }
      }
    }
    return instance;
  }
  /**
   * Throws BCNetNotInitializedException before any init has run or after destroy. The second null
   * check is made while holding the same lock that init uses.
   */
  public static BCNetNDK getInstance() throws BCNetNotInitializedException {
    if(instance == null) {
      synchronized(BCNet.class) {
        if(instance == null)
          throw new BCNetNotInitializedException();
      }
    }
    return instance;
  }
  /**
   * Only this class's field is cleared. After this call getInstance throws until init runs again,
   * and the next init builds and registers a new object.
   */
  public static synchronized void destroy() {
    instance = null;
  }
  
  /**
   * Private, so instances come only from the static init methods, which also do the registration.
   */
  private BCNetNDK(BCNetInitializer initializer, BCNetSocialPlatform socialPlatform, BCNetLoginCompleteListener loginCompleteListener) {
    super(initializer, socialPlatform);
    this.loginCompleteListener = loginCompleteListener;
  }
  
  /**
   * Answers the native "init" command with an "onInit" reply: the echoed listenerId, the
   * first-Facebook-login flag, whether the social platform app is installed, and a language code.
   */
  public final synchronized void init(JSONObject prms) {
    JSONObject data = new JSONObject();
    try {
      // If "listenerId" is missing, the JSONException skips every later field, but the reply after
      // the try block is still sent with whatever was put before.
      data.put("listenerId", prms.getInt("listenerId"));
      data.put("isFirstLogin", isFirstFacebookLogin());
      data.put("isSocialInstalled", isSocialPlatformInstalled());
      // Maps the device locale's language to a code: "ko" gives 0, "en" gives 1, "ja" gives 2 and
      // "zh" gives 3. For example, a device set to "fr" falls into the final branch and gets 1,
      // the same as English.
      byte languageCode;
      if(getActivity().getResources().getConfiguration().locale.getLanguage().equals("ko")) {
        languageCode = 0;
      } else if(getActivity().getResources().getConfiguration().locale.getLanguage().equals("en")) {
        languageCode = 1;
      } else if(getActivity().getResources().getConfiguration().locale.getLanguage().equals("ja")) {
        languageCode = 2;
      } else if(getActivity().getResources().getConfiguration().locale.getLanguage().equals("zh")) {
        languageCode = 3;
      } else { // 기본 영어로 설정
        languageCode = 1;
      }
      data.put("languageCode", languageCode);
    } catch(JSONException e) {
      e.printStackTrace();
    }
    // Sent outside the try, so the native side always gets an onInit reply, even if a JSON step
    // failed and fields are missing.
    BCNetNDKHelper.SendMessageWithParameters("onInit", data);
  }
  
  /**
   * Runs the base-class login and turns each listener callback into a native message. The listener
   * keeps prms, so "listenerId" is read when each callback fires, not when login is called.
   */
  public final synchronized void login(final JSONObject prms) {
    super.login(new BCNetLoginListener() {
      // Success reply: the app's own user, friends and metadata from the server, then social ids,
      // invitable friends, account data and picture URLs gathered from the social and meldator
      // objects.
      @Override
      public void onLoginComplete(JSONObject me, JSONArray friends, JSONObject metadata) {
        JSONObject data = new JSONObject();
        try {
          data.put("listenerId", prms.getInt("listenerId"));
          data.put("appMe", me);
          data.put("appFriends", friends);
          data.put("appMetadata", metadata);
          data.put("meFBID", social.getId());
          // Turns the collection of friend ids into a JSON array so it can sit inside the reply
          // object.
          data.put("friendFBIDs", new JSONArray(social.getFriendIds()));
          List<BCNetSocialPlatform.BCNetFacebookIdNamePair> invitableFriends = social.getInvitableFriends();
          // Reverses the returned list in place before it is serialized, so the native side
          // receives the friends in the reverse of the order getInvitableFriends gives.
          Collections.reverse(invitableFriends);
          data.put("invitableFriends", new JSONArray(invitableFriends));
          data.put("accountMe", meldator.getMeAccount());
          // Only the values of the map returned by getAccountAll are sent, so its keys do not
          // reach the native side.
          data.put("accountAll", new JSONArray(meldator.getAccountAll().values()));
          data.put("pictureUrls", new JSONObject(social.getPictureUrlMap()));
        } catch(JSONException e) {
          e.printStackTrace();
        }
        // The native side gets the login data before the Java-side hook below runs.
        BCNetNDKHelper.SendMessageWithParameters("onLoginComplete", data);
        if(loginCompleteListener != null) {
          try {
            // A BCNetNotLoginException from the hook is only printed, so login still counts as
            // complete for the native side.
            loginCompleteListener.onLoginComplete();
          } catch(BCNetNotLoginException e) {
            e.printStackTrace();
          }
        }
      }
      // Progress steps are sent as the BCNET_LOGIN_PROGRESS ordinal, so reordering that enum
      // changes the numbers the native side receives.
      @Override
      public void onLoginProgress(BCNET_LOGIN_PROGRESS progress) {
        JSONObject data = new JSONObject();
        try {
          data.put("listenerId", prms.getInt("listenerId"));
          data.put("progress", progress.ordinal());
        } catch(JSONException e) {
          e.printStackTrace();  
        }
        BCNetNDKHelper.SendMessageWithParameters("onLoginProgress", data);
      }
      // Errors are also sent as ordinals, under the separate "onLoginError" event.
      @Override
      public void onLoginError(BCNET_LOGIN_ERROR error) {
        JSONObject data = new JSONObject();
        try {
          data.put("listenerId", prms.getInt("listenerId"));
          data.put("error", error.ordinal());
        } catch(JSONException e) {
          e.printStackTrace();  
        }
        BCNetNDKHelper.SendMessageWithParameters("onLoginError", data);
      }
      // Sent when the server asks for registration. It passes the social id and name the native
      // side needs to show a registration step.
      @Override
      public void onRequireRegister(String fbid, String fbname) {
        JSONObject data = new JSONObject();
        try {
          data.put("listenerId", prms.getInt("listenerId"));
          data.put("fbid", fbid);
          data.put("fbname", fbname);
        } catch(JSONException e) {
          e.printStackTrace();  
        }
        BCNetNDKHelper.SendMessageWithParameters("onRequireRegister", data);
      }
    });
  }
  
  /**
   * "nickname" is read while the call is being built. If it is missing, the JSONException skips
   * super.checkNickname completely and the catch below sends the error reply.
   */
  public final synchronized void checkNickname(final JSONObject prms) {
    try {
      super.checkNickname(new BCNetCheckNicknameListener() {
        @Override
        public void onCheckNicknameComplete() {
          JSONObject data = new JSONObject();
          try {
            data.put("listenerId", prms.getInt("listenerId"));
          } catch(JSONException e) {
            e.printStackTrace();  
          }
          BCNetNDKHelper.SendMessageWithParameters("onCheckNicknameComplete", data);
        }
        @Override
        public void onCheckNicknameError(BCNET_CHECK_NICKNAME_ERROR error) {
          JSONObject data = new JSONObject();
          try {
            data.put("listenerId", prms.getInt("listenerId"));
            data.put("error", error.ordinal());
          } catch(JSONException e) {
            e.printStackTrace();  
          }
          BCNetNDKHelper.SendMessageWithParameters("onCheckNicknameError", data);
        }
      }, prms.getString("nickname"));
    } catch(JSONException ex) {
      // A parameter could not be read, so this reports UNKNOWN_ERROR through the same
      // "onCheckNicknameError" event the listener uses.
      JSONObject data = new JSONObject();
      try {
        data.put("listenerId", prms.getInt("listenerId"));
        data.put("error", BCNetCheckNicknameListener.BCNET_CHECK_NICKNAME_ERROR.UNKNOWN_ERROR.ordinal());
      } catch(JSONException e) {
        e.printStackTrace();  
      }
      BCNetNDKHelper.SendMessageWithParameters("onCheckNicknameError", data);
    }
  }
  
  /**
   * Registers the user with an optional nickname and optional extra data. A missing key or a JSON
   * null yields null for either one, and "listenerId" is read only when a reply is built.
   */
  public final synchronized void registerToMember(final JSONObject prms) {
    try {
      String nickname;
      if(prms.isNull("nickname")) {
        nickname = null;
      } else {
        nickname = prms.getString("nickname");
      }
      BCNetDataPack dataPack = null;
      // When "data" is present it must be a JSON object; for example {"data": [1]} throws here and
      // goes to the UNKNOWN_ERROR reply.
      if(!prms.isNull("data")) {
        // The extra data is added as a single object to a new BCNetDataPack, which is then passed
        // to register.
        dataPack = new BCNetDataPack()
        .add(prms.getJSONObject("data"));
      }
      super.register(new BCNetRegisterListener() {
        @Override
        public void onRegisterComplete() {
          JSONObject data = new JSONObject();
          try {
            data.put("listenerId", prms.getInt("listenerId"));
          } catch(JSONException e) {
            e.printStackTrace();  
          }
          BCNetNDKHelper.SendMessageWithParameters("onRegisterComplete", data);
        }
        @Override
        public void onRegisterError(BCNET_REGISTER_ERROR error) {
          JSONObject data = new JSONObject();
          try {
            data.put("listenerId", prms.getInt("listenerId"));
            data.put("error", error.ordinal());
          } catch(JSONException e) {
            e.printStackTrace();  
          }
          BCNetNDKHelper.SendMessageWithParameters("onRegisterError", data);
        }
      }, nickname, dataPack);
    } catch(JSONException ex) {
      // Reached only when "nickname" or "data" exists but has the wrong type, because both are
      // optional.
      JSONObject data = new JSONObject();
      try {
        data.put("listenerId", prms.getInt("listenerId"));
        data.put("error", BCNetRegisterListener.BCNET_REGISTER_ERROR.UNKNOWN_ERROR.ordinal());
      } catch(JSONException e) {
        e.printStackTrace();  
      }
      BCNetNDKHelper.SendMessageWithParameters("onRegisterError", data);
    }
  }
  
  /**
   * The reply goes out as soon as super.disconnect returns. No listener is involved, so the native
   * side is not told whether the disconnect succeeded.
   */
  public final synchronized void disconnect(JSONObject prms) {
    super.disconnect();
    JSONObject data = new JSONObject();
    try {
      data.put("listenerId", prms.getInt("listenerId"));
    } catch(JSONException e) {
      e.printStackTrace();  
    }
    BCNetNDKHelper.SendMessageWithParameters("onDisconnect", data);
  }
  
  /**
   * Like disconnect: logs out through the base class and then sends "onLogout" at once, with no
   * success or failure result.
   */
  public final synchronized void logout(JSONObject prms) {
    super.logout();
    JSONObject data = new JSONObject();
    try {
      data.put("listenerId", prms.getInt("listenerId"));
    } catch(JSONException e) {
      e.printStackTrace();  
    }
    BCNetNDKHelper.SendMessageWithParameters("onLogout", data);
  }
  
  /**
   * Sends a named server request ("request" is required) with an optional "data" array. If
   * "listenerId" is absent or JSON null, every reply is suppressed, which makes the call
   * fire-and-forget.
   */
  public final synchronized void requestData(final JSONObject prms) {
    try {
      BCNetDataPack pack = null;
      // The "data" value must be an array here, unlike registerToMember, which takes an object.
      if(!prms.isNull("data"))
        pack = new BCNetDataPack(prms.getJSONArray("data"));
      super.requestData(new BCNetDataListener() {
        @Override
        public void onReceiveDataComplete(int requestID, JSONArray data) {
          // Checked again in each callback because the listener answers later. Its absence is the
          // only reason a reply is skipped.
          if(prms.isNull("listenerId"))
            return;
          JSONObject ret = new JSONObject();
          try {
            ret.put("listenerId", prms.getInt("listenerId"));
            // Passes the server's data array through unchanged.
            ret.put("data", data);
          } catch(JSONException e) {
            e.printStackTrace();  
          }
          BCNetNDKHelper.SendMessageWithParameters("onReceiveDataComplete", ret);
        }
        @Override
        public void onReceiveDataError(int requestID, BCNET_DATA_ERROR error) {
          if(prms.isNull("listenerId"))
            return;
          JSONObject ret = new JSONObject();
          try {
            ret.put("listenerId", prms.getInt("listenerId"));
            ret.put("error", error.ordinal());
          } catch(JSONException e) {
            e.printStackTrace();  
          }
          BCNetNDKHelper.SendMessageWithParameters("onReceiveDataError", ret);
        }
      }, prms.getString("request"), pack);
    } catch(JSONException ex) {
      // A missing or wrongly typed "request" or "data" ends up here, before any request has been
      // sent.
      if(prms.isNull("listenerId"))
        return;
      JSONObject ret = new JSONObject();
      try {
        ret.put("listenerId", prms.getInt("listenerId"));
        ret.put("error", BCNetDataListener.BCNET_DATA_ERROR.UNKNOWN_ERROR.ordinal());
      } catch(JSONException e) {
        e.printStackTrace();  
      }
      BCNetNDKHelper.SendMessageWithParameters("onReceiveDataError", ret);
    } catch(BCNetNotLoginException ex) {
      // When the user is not logged in, the base class throws before sending. That is reported the
      // same way as bad parameters, as UNKNOWN_ERROR.
      if(prms.isNull("listenerId"))
        return;
      JSONObject ret = new JSONObject();
      try {
        ret.put("listenerId", prms.getInt("listenerId"));
        ret.put("error", BCNetDataListener.BCNET_DATA_ERROR.UNKNOWN_ERROR.ordinal());
      } catch(JSONException e) {
        e.printStackTrace();  
      }
      BCNetNDKHelper.SendMessageWithParameters("onReceiveDataError", ret);
    }
  }
  
  /**
   * Submits a purchase receipt for an item. "receiptId" and "itemId" are required, and both
   * success and error replies echo them back so the native side can match the result to the
   * purchase.
   */
  public final synchronized void handlePayment(final JSONObject prms) {
    try {
      super.handlePayment(new BCNetPaymentListener() {
        // Success passes on the server's data array for the granted item alongside the ids that
        // the base class reports.
        @Override
        public void onPaymentComplete(String receiptId, int itemId, JSONArray data) {
          JSONObject ret = new JSONObject();
          try {
            ret.put("listenerId", prms.getInt("listenerId"));
            ret.put("receiptId", receiptId);
            ret.put("itemId", itemId);
            ret.put("data", data);
          } catch(JSONException e) {
            e.printStackTrace();  
          }
          BCNetNDKHelper.SendMessageWithParameters("onPaymentComplete", ret);
        }
        @Override
        public void onPaymentError(String receiptId, int itemId, BCNET_PAYMENT_ERROR error) {
          JSONObject data = new JSONObject();
          try {
            data.put("listenerId", prms.getInt("listenerId"));
            data.put("receiptId", receiptId);
            data.put("itemId", itemId);
            data.put("error", error.ordinal());
          } catch(JSONException e) {
            e.printStackTrace();  
          }
          BCNetNDKHelper.SendMessageWithParameters("onPaymentError", data);
        }
      }, prms.getString("receiptId"), prms.getInt("itemId"));
    } catch(JSONException ex) {
      // A parameter could not be read, so the failure is reported as SUBMIT_FAILED. If the missing
      // key is one that the reply echoes, the put throws, and the reply goes out with only the
      // fields added before it.
      JSONObject data = new JSONObject();
      try {
        data.put("listenerId", prms.getInt("listenerId"));
        data.put("receiptId", prms.getString("receiptId"));
        data.put("itemId", prms.getString("itemId"));
        data.put("error", BCNetPaymentListener.BCNET_PAYMENT_ERROR.SUBMIT_FAILED.ordinal());
      } catch(JSONException e) {
        e.printStackTrace();  
      }
      BCNetNDKHelper.SendMessageWithParameters("onPaymentError", data);
    } catch(BCNetNotLoginException ex) {
      // Not being logged in is reported with the same SUBMIT_FAILED code as bad parameters, so the
      // native side cannot tell the two apart.
      JSONObject data = new JSONObject();
      try {
        data.put("listenerId", prms.getInt("listenerId"));
        data.put("receiptId", prms.getString("receiptId"));
        data.put("itemId", prms.getString("itemId"));
        data.put("error", BCNetPaymentListener.BCNET_PAYMENT_ERROR.SUBMIT_FAILED.ordinal());
      } catch(JSONException e) {
        e.printStackTrace();  
      }
      BCNetNDKHelper.SendMessageWithParameters("onPaymentError", data);
    }
  }
  
  /**
   * Sends a Facebook request to one friend. "title", "msg" and "friendId" are all required.
   */
  public final synchronized void facebookRequestToFriend(final JSONObject prms) {
    try {
      super.facebookRequestToFriend(new BCNetFacebookListener() {
        @Override
        public void onFacebookRequestComplete(List<String> friendIds) {
          JSONObject data = new JSONObject();
          try {
            data.put("listenerId", prms.getInt("listenerId"));
            // Passes on the ids that the request actually reached, as given by the base class.
            data.put("friendIds", new JSONArray(friendIds));
          } catch(JSONException e) {
            e.printStackTrace();  
          }
          BCNetNDKHelper.SendMessageWithParameters("onFacebookRequestComplete", data);
        }
        // A feed or publish completion is not an outcome this request expects, so it is reported
        // to the native side as a REQUEST_ERROR.
        @Override
        public void onFacebookFeedOrPublishComplete() {
          JSONObject data = new JSONObject();
          try {
            data.put("listenerId", prms.getInt("listenerId"));
            data.put("error", BCNET_FACEBOOK_ERROR.REQUEST_ERROR.ordinal());
          } catch(JSONException e) {
            e.printStackTrace();  
          }
          BCNetNDKHelper.SendMessageWithParameters("onFacebookError", data);
        }
        @Override
        public void onFacebookError(BCNET_FACEBOOK_ERROR error) {
          JSONObject data = new JSONObject();
          try {
            data.put("listenerId", prms.getInt("listenerId"));
            data.put("error", error.ordinal());
          } catch(JSONException e) {
            e.printStackTrace();  
          }
          BCNetNDKHelper.SendMessageWithParameters("onFacebookError", data);
        }
      }, prms.getString("title"), prms.getString("msg"), prms.getString("friendId"));
    } catch(JSONException | BCNetNotLoginException ex) {
      ex.printStackTrace();
      _sendFacebookError(prms, BCNetFacebookListener.BCNET_FACEBOOK_ERROR.REQUEST_ERROR);
    }
  }
  
  /**
   * Sends a Facebook request to several friends listed in the "friendIds" array.
   */
  public final synchronized void facebookRequestToFriends(final JSONObject prms) {
    try {
      JSONArray jArray = prms.getJSONArray("friendIds");
      List<String> friendIds = new ArrayList<String>();
      // Each element is read with getString, which turns a number into its text, so [123, "456"]
      // becomes the list "123", "456". An empty array gives an empty list.
      for(int i=0; i<jArray.length(); i++) {
        friendIds.add(jArray.getString(i));
      }
      super.facebookRequestToFriends(new BCNetFacebookListener() {
        @Override
        public void onFacebookRequestComplete(List<String> friendIds) {
          JSONObject data = new JSONObject();
          try {
            data.put("listenerId", prms.getInt("listenerId"));
            data.put("friendIds", new JSONArray(friendIds));
          } catch(JSONException e) {
            e.printStackTrace();  
          }
          BCNetNDKHelper.SendMessageWithParameters("onFacebookRequestComplete", data);
        }
        // As in the single-friend variant, a feed completion here is reported as REQUEST_ERROR.
        @Override
        public void onFacebookFeedOrPublishComplete() {
          JSONObject data = new JSONObject();
          try {
            data.put("listenerId", prms.getInt("listenerId"));
            data.put("error", BCNET_FACEBOOK_ERROR.REQUEST_ERROR.ordinal());
          } catch(JSONException e) {
            e.printStackTrace();  
          }
          BCNetNDKHelper.SendMessageWithParameters("onFacebookError", data);
        }
        @Override
        public void onFacebookError(BCNET_FACEBOOK_ERROR error) {
          JSONObject data = new JSONObject();
          try {
            data.put("listenerId", prms.getInt("listenerId"));
            data.put("error", error.ordinal());
          } catch(JSONException e) {
            e.printStackTrace();  
          }
          BCNetNDKHelper.SendMessageWithParameters("onFacebookError", data);
        }
      }, prms.getString("title"), prms.getString("msg"), friendIds);
    } catch(JSONException | BCNetNotLoginException ex) {
      ex.printStackTrace();
      _sendFacebookError(prms, BCNetFacebookListener.BCNET_FACEBOOK_ERROR.REQUEST_ERROR);
    }
  }
  
  /**
   * Posts a feed message. "name", "caption", "description", "picture" and "to" are required, and
   * failures in this group are reported as FEED_ERROR rather than REQUEST_ERROR.
   */
  public final synchronized void facebookFeedMessage(final JSONObject prms) {
    try {
      String link;
      // The link is optional. An absent key or JSON null passes null, while every other key must
      // be present or the call answers onFacebookError with FEED_ERROR.
      if(prms.isNull("link")) {
        link = null;
      } else {
        link = prms.getString("link");
      }
      super.facebookFeedMessage(new BCNetFacebookListener() {
        // A friend-request completion is not an outcome a feed post expects, so it is reported as
        // FEED_ERROR.
        @Override
        public void onFacebookRequestComplete(List<String> friendIds) {
          JSONObject data = new JSONObject();
          try {
            data.put("listenerId", prms.getInt("listenerId"));
            data.put("error", BCNET_FACEBOOK_ERROR.FEED_ERROR.ordinal());
          } catch(JSONException e) {
            e.printStackTrace();  
          }
          BCNetNDKHelper.SendMessageWithParameters("onFacebookError", data);
        }
        @Override
        public void onFacebookFeedOrPublishComplete() {
          JSONObject data = new JSONObject();
          try {
            data.put("listenerId", prms.getInt("listenerId"));
          } catch(JSONException e) {
            e.printStackTrace();  
          }
          BCNetNDKHelper.SendMessageWithParameters("onFacebookFeedOrPublishComplete", data);
        }
        @Override
        public void onFacebookError(BCNET_FACEBOOK_ERROR error) {
          JSONObject data = new JSONObject();
          try {
            data.put("listenerId", prms.getInt("listenerId"));
            data.put("error", error.ordinal());
          } catch(JSONException e) {
            e.printStackTrace();  
          }
          BCNetNDKHelper.SendMessageWithParameters("onFacebookError", data);
        }
      }, prms.getString("name"), prms.getString("caption"), prms.getString("description"), prms.getString("picture"), prms.getString("to"), link);
    } catch(JSONException | BCNetNotLoginException ex) {
      ex.printStackTrace();
      _sendFacebookError(prms, BCNetFacebookListener.BCNET_FACEBOOK_ERROR.FEED_ERROR);
    }
  }
  
  /**
   * Same parameters, optional link and reply mapping as facebookFeedMessage. Only the base-class
   * operation it calls differs.
   */
  public final synchronized void facebookFeedMessageWithDialog(final JSONObject prms) {
    try {
      String link;
      if(prms.isNull("link")) {
        link = null;
      } else {
        link = prms.getString("link");
      }
      // Success is reported through the same "onFacebookFeedOrPublishComplete" event that the
      // non-dialog feed uses.
      super.facebookFeedMessageWithDialog(new BCNetFacebookListener() {
        @Override
        public void onFacebookRequestComplete(List<String> friendIds) {
          JSONObject data = new JSONObject();
          try {
            data.put("listenerId", prms.getInt("listenerId"));
            data.put("error", BCNET_FACEBOOK_ERROR.FEED_ERROR.ordinal());
          } catch(JSONException e) {
            e.printStackTrace();  
          }
          BCNetNDKHelper.SendMessageWithParameters("onFacebookError", data);
        }
        @Override
        public void onFacebookFeedOrPublishComplete() {
          JSONObject data = new JSONObject();
          try {
            data.put("listenerId", prms.getInt("listenerId"));
          } catch(JSONException e) {
            e.printStackTrace();  
          }
          BCNetNDKHelper.SendMessageWithParameters("onFacebookFeedOrPublishComplete", data);
        }
        @Override
        public void onFacebookError(BCNET_FACEBOOK_ERROR error) {
          JSONObject data = new JSONObject();
          try {
            data.put("listenerId", prms.getInt("listenerId"));
            data.put("error", error.ordinal());
          } catch(JSONException e) {
            e.printStackTrace();  
          }
          BCNetNDKHelper.SendMessageWithParameters("onFacebookError", data);
        }
      }, prms.getString("name"), prms.getString("caption"), prms.getString("description"), prms.getString("picture"), prms.getString("to"), link);
    } catch(JSONException | BCNetNotLoginException ex) {
      ex.printStackTrace();
      _sendFacebookError(prms, BCNetFacebookListener.BCNET_FACEBOOK_ERROR.FEED_ERROR);
    }
  }
  
  /**
   * Publishes an Open Graph action. "action", "type" and "url" are required, and failures are
   * reported as FEED_ERROR.
   */
  public final synchronized void facebookPublishOpenGraph(final JSONObject prms) {
    try {
      super.facebookPublishOpenGraph(new BCNetFacebookListener() {
        @Override
        public void onFacebookRequestComplete(List<String> friendIds) {
          JSONObject data = new JSONObject();
          try {
            data.put("listenerId", prms.getInt("listenerId"));
            data.put("error", BCNET_FACEBOOK_ERROR.FEED_ERROR.ordinal());
          } catch(JSONException e) {
            e.printStackTrace();  
          }
          BCNetNDKHelper.SendMessageWithParameters("onFacebookError", data);
        }
        @Override
        public void onFacebookFeedOrPublishComplete() {
          JSONObject data = new JSONObject();
          try {
            data.put("listenerId", prms.getInt("listenerId"));
          } catch(JSONException e) {
            e.printStackTrace();  
          }
          BCNetNDKHelper.SendMessageWithParameters("onFacebookFeedOrPublishComplete", data);
        }
        @Override
        public void onFacebookError(BCNET_FACEBOOK_ERROR error) {
          JSONObject data = new JSONObject();
          try {
            data.put("listenerId", prms.getInt("listenerId"));
            data.put("error", error.ordinal());
          } catch(JSONException e) {
            e.printStackTrace();  
          }
          BCNetNDKHelper.SendMessageWithParameters("onFacebookError", data);
        }
      }, prms.getString("action"), prms.getString("type"), prms.getString("url"));
    } catch(JSONException | BCNetNotLoginException ex) {
      ex.printStackTrace();
      _sendFacebookError(prms, BCNetFacebookListener.BCNET_FACEBOOK_ERROR.FEED_ERROR);
    }
  }
  
  /**
   * Publishes a score. The value is read as a string and then parsed, so both "score": 1200 and
   * "score": "1200" reach the base class as 1200.
   */
  public final synchronized void facebookPublishScore(final JSONObject prms) {
    try {
      super.facebookPublishScore(new BCNetFacebookListener() {
        @Override
        public void onFacebookRequestComplete(List<String> friendIds) {
          JSONObject data = new JSONObject();
          try {
            data.put("listenerId", prms.getInt("listenerId"));
            data.put("error", BCNET_FACEBOOK_ERROR.FEED_ERROR.ordinal());
          } catch(JSONException e) {
            e.printStackTrace();  
          }
          BCNetNDKHelper.SendMessageWithParameters("onFacebookError", data);
        }
        @Override
        public void onFacebookFeedOrPublishComplete() {
          JSONObject data = new JSONObject();
          try {
            data.put("listenerId", prms.getInt("listenerId"));
          } catch(JSONException e) {
            e.printStackTrace();  
          }
          BCNetNDKHelper.SendMessageWithParameters("onFacebookFeedOrPublishComplete", data);
        }
        @Override
        public void onFacebookError(BCNET_FACEBOOK_ERROR error) {
          JSONObject data = new JSONObject();
          try {
            data.put("listenerId", prms.getInt("listenerId"));
            data.put("error", error.ordinal());
          } catch(JSONException e) {
            e.printStackTrace();  
          }
          BCNetNDKHelper.SendMessageWithParameters("onFacebookError", data);
        }
      }, Integer.valueOf(prms.getString("score")));
    } catch(JSONException | BCNetNotLoginException ex) {
      ex.printStackTrace();
      _sendFacebookError(prms, BCNetFacebookListener.BCNET_FACEBOOK_ERROR.FEED_ERROR);
    }
  }
  
  /**
   * Answers a Facebook command that could not start (a missing parameter, or not logged in).
   */
  private void _sendFacebookError(JSONObject prms, BCNetFacebookListener.BCNET_FACEBOOK_ERROR error) {
    // Builds the same reply shape that the listeners' onFacebookError sends, so the native side
    // handles both cases the same way.
    JSONObject data = new JSONObject();
    try {
      data.put("listenerId", prms.getInt("listenerId"));
      data.put("error", error.ordinal());
    } catch(JSONException e) {
      e.printStackTrace();
    }
    // Sent even when "listenerId" could not be read, in which case the reply holds only the fields
    // added before the failure.
    BCNetNDKHelper.SendMessageWithParameters("onFacebookError", data);
  }
  
  /**
   * Asks the base class for the server time and forwards it as an int in "time". This command has
   * no failure reply.
   */
  public final synchronized void getServerTime(final JSONObject prms) {
    super.getServerTime(new BCNetServerTimeListener() {
      @Override
      public void onServerTime(int time) {
        // Everything is inside one broad catch, so a missing "listenerId" means no reply is sent
        // at all, only a log line under the "BCNet" tag. Most other commands still send a partial
        // reply in that case.
        try {
          JSONObject ret = new JSONObject();
          ret.put("listenerId", prms.getInt("listenerId"));
          ret.put("time", time);
          BCNetNDKHelper.SendMessageWithParameters("onServerTime", ret);
        } catch(Exception e) {
          Log.e("BCNet", "BCNetNDK.getServerTime() : Exception");
          e.printStackTrace();
        }
      }
    });
  }
  
  /**
   * Forwards the version-check result as a BCNET_CHECK_VERSION_RESULT ordinal. As in
   * getServerTime, a failure while building the reply only produces a log line.
   */
  public final synchronized void checkVersion(final JSONObject prms) {
    super.checkVersion(new BCNetCheckVersionListener() {
      @Override
      public void onCheckVersion(BCNET_CHECK_VERSION_RESULT result) {
        try {
          JSONObject ret = new JSONObject();
          ret.put("listenerId", prms.getInt("listenerId"));
          ret.put("result", result.ordinal());
          BCNetNDKHelper.SendMessageWithParameters("onCheckVersion", ret);
        } catch(Exception e) {
          Log.e("BCNet", "BCNetNDK.checkVersion() : Exception");
          e.printStackTrace();
        }
      }
    });
  }
  
  /**
   * Ignores prms and sends no reply, so the native side gets no confirmation that the store was
   * opened.
   */
  public final synchronized void openStoreForUpdate(final JSONObject prms) {
    super.openStoreForUpdate();
  }
}
