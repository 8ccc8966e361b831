/*
 * Sends every request through post: it builds the URL from the action, adds a bearer token when
 * the app has one, turns the parameter map into a form with one value per field (multipart when a
 * file is attached) and reports the Ion result through onSuccess or onFail, then onPostExecute.
 * The nested BaseService subclasses each fix an action and fill bodyParams in their constructors,
 * so a caller builds one and calls execute. A few abstract bases put a shared first field
 * (username, chatId, momentId) for their subclasses. MediaService only builds URLs for stored file
 * names and sends nothing.
 */
package com.lorbefen.chatapp.service;

import android.content.Context;
import android.text.TextUtils;

import com.koushikdutta.async.future.Future;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;
import com.koushikdutta.ion.builder.Builders;
import com.lorbefen.chatapp.ChatApp;
import com.lorbefen.chatapp.base.CustomFutureCallBack;
import com.lorbefen.chatapp.model.Moment;
import com.lorbefen.chatapp.model.User;
import com.lorbefen.chatapp.model.UsersList;
import com.nebhale.jsonpath.JsonPath;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Requests to the server: POST SERVER_DOMAIN/api/<action> with form parameters (multipart for an
 * upload) and the session token as "Authorization: Bearer <token>".
 */
public class Service {

    /**
     * Used when the request produced no usable response at all, as opposed to a server answer with
     * a non-200 status.
     */
    private static final String NETWORK_ERROR = "Network error. Please check your connection and try again.";

    /**
     * Shared by BaseService.execute and BaseFeed.getFeed; the returned Future is what BaseFeed
     * keeps so that it can cancel a page request. file is null for every request except an upload.
     */
    static Future<Response<String>> post(Context context, String action, Map<String, Object> params,
                                         File file, final CustomFutureCallBack callBack) {
        Builders.Any.B builder = Ion.with(context).load("POST", ChatApp.SERVER_DOMAIN + "/api/" + action);
        // When the app object or its token is missing, the request goes out with no Authorization
        // header rather than failing here.
        String token = ChatApp.getApp() != null ? ChatApp.getApp().getToken() : null;
        if (token != null) {
            builder.setHeader("Authorization", "Bearer " + token);
        }
        // A LinkedHashMap keeps the order in which params were put, so form fields go out in that
        // order, for example page, pageSize, latitude, longitude for a feed.
        Map<String, List<String>> form = new LinkedHashMap<String, List<String>>();
        for (Map.Entry<String, Object> e : params.entrySet()) {
            // Null values are dropped instead of being sent as the text "null". Others go through
            // String.valueOf: true becomes "true", 12 becomes "12".
            if (e.getValue() != null) {
                form.put(e.getKey(), Collections.singletonList(String.valueOf(e.getValue())));
            }
        }
        // With a file, all form fields become multipart parts and the file goes in a part named
        // "file"; without one, the same map is sent as a URL-encoded body.
        Builders.Any.F request = file != null
                ? builder.setMultipartParameters(form).setMultipartFile("file", file)
                : builder.setBodyParameters(form);
        // withResponse keeps the headers alongside the body string, which is what lets the status
        // code be checked below.
        return request.asString().withResponse().setCallback(new FutureCallback<Response<String>>() {
            @Override
            public void onCompleted(Exception e, Response<String> response) {
                try {
                    // Any exception, a missing response or missing headers counts as a network
                    // failure; the body is not looked at in these cases.
                    if (e != null || response == null || response.getException() != null || response.getHeaders() == null) {
                        callBack.onFail(NETWORK_ERROR);
                    } else if (response.getHeaders().code() == 200) {
                        callBack.onSuccess(response.getResult());
                    } else {
                        callBack.onFail(errorMessage(response.getResult(), response.getHeaders().code()));
                    }
                } finally {
                    // In the finally block, so onPostExecute follows onSuccess or onFail even if
                    // that callback throws.
                    callBack.onPostExecute();
                }
            }
        });
    }

    /**
     * Reads a top-level "message" string from the error body. If the body is not JSON, has no such
     * field or reading throws, the status is used instead: a 500 gives "Server error (500)".
     */
    private static String errorMessage(String body, int code) {
        try {
            String message = JsonPath.compile("$.message").read(body, String.class);
            if (message != null) return message;
        } catch (Exception ignored) {
        }
        return "Server error (" + code + ")";
    }

    /**
     * Holds one request: the action and the fields put so far. Each instance has its own
     * bodyParams, and nothing clears them after execute.
     */
    public static abstract class BaseService {
        private final Context context;
        private final String action;
        private final Map<String, Object> bodyParams = new LinkedHashMap<String, Object>();
        /**
         * Package-private and null by default; only UploadFileService sets it, which switches post
         * to multipart.
         */
        File file;

        BaseService(Context context, String action) {
            this.context = context;
            this.action = action;
        }

        /**
         * Returns the live map, not a copy, so a caller can add or overwrite fields before
         * execute; RegisterService relies on this for all its fields.
         */
        public Map<String, Object> getBodyParams() {
            return bodyParams;
        }

        /**
         * A second put with the same name replaces the first value, and LinkedHashMap keeps the
         * field's original position.
         */
        void param(String name, Object value) {
            bodyParams.put(name, value);
        }

        /**
         * The Future returned by post is discarded, so this request cannot be cancelled from here.
         * Calling execute twice sends the same fields twice.
         */
        public void execute(CustomFutureCallBack callBack) {
            post(context, action, bodyParams, file, callBack);
        }
    }

    /**
     * Puts username first; subclasses add their own fields after it.
     */
    static abstract class UsernameService extends BaseService {
        UsernameService(Context context, String action, String username) {
            super(context, action);
            param("username", username);
        }
    }

    /**
     * Puts chatId first for every chat request below.
     */
    static abstract class ChatIdService extends BaseService {
        ChatIdService(Context context, String action, int chatId) {
            super(context, action);
            param("chatId", chatId);
        }
    }

    /**
     * Puts momentId first for every moment request below.
     */
    static abstract class MomentIdService extends BaseService {
        MomentIdService(Context context, String action, int momentId) {
            super(context, action);
            param("momentId", momentId);
        }
    }

    public static class LoginService extends BaseService {
        public LoginService(Context context, String username, String password) {
            super(context, "login");
            param("username", username);
            param("password", password);
        }
    }

    /** Parameters are put by the caller through getBodyParams(). */
    public static class RegisterService extends BaseService {
        /**
         * Only the action is set; executing before any getBodyParams() puts sends an empty form.
         */
        public RegisterService(Context context) {
            super(context, "register");
        }
    }

    public static class FacebookRegisterService extends BaseService {
        public FacebookRegisterService(Context context, String uid, String accessToken, String username, String password) {
            super(context, "facebook_register");
            param("uid", uid);
            param("accessToken", accessToken);
            param("username", username);
            param("password", password);
        }
    }

    /**
     * Both fields are strings; a null value is left out of the form by post.
     */
    public static class SetPropertyService extends BaseService {
        public SetPropertyService(Context context, String property, String value) {
            super(context, "set_property");
            param("property", property);
            param("value", value);
        }
    }

    public static class GetPropertyService extends BaseService {
        public GetPropertyService(Context context, String property) {
            super(context, "get_property");
            param("property", property);
        }
    }

    public static class ProfileService extends UsernameService {
        public ProfileService(Context context, String username) {
            super(context, "profile", username);
        }
    }

    public static class SearchContactService extends BaseService {
        public SearchContactService(Context context, String key, String type) {
            super(context, "search_contacts");
            param("key", key);
            param("type", type);
        }
    }

    public static class GetBlockedUsersService extends BaseService {
        public GetBlockedUsersService(Context context) {
            super(context, "blocked_users");
        }
    }

    /** username may also be an e-mail address. */
    public static class AddContactService extends UsernameService {
        public AddContactService(Context context, String username) {
            super(context, "add_contact", username);
        }
    }

    public static class DeleteContactService extends UsernameService {
        public DeleteContactService(Context context, String username) {
            super(context, "delete_contact", username);
        }
    }

    public static class BlockContactService extends UsernameService {
        public BlockContactService(Context context, String username) {
            super(context, "block_contact", username);
        }
    }

    public static class UnblockContactService extends UsernameService {
        public UnblockContactService(Context context, String username) {
            super(context, "unblock_contact", username);
        }
    }

    public static class ReportProfileService extends UsernameService {
        public ReportProfileService(Context context, String username) {
            super(context, "report_profile", username);
        }
    }

    public static class DeleteAccountService extends UsernameService {
        public DeleteAccountService(Context context, String username) {
            super(context, "delete_account", username);
        }
    }

    /**
     * cover is sent as "true" or "false".
     */
    public static class ResetUserPhotoService extends UsernameService {
        public ResetUserPhotoService(Context context, String username, boolean cover) {
            super(context, "reset_user_photo", username);
            param("cover", cover);
        }
    }

    /** onSuccess receives the stored file's name instead of the JSON answer. */
    public static class UploadFileService extends BaseService {
        /**
         * Setting file makes post send the request as multipart, with the file in a part named
         * "file".
         */
        public UploadFileService(Context context, File file) {
            super(context, "upload");
            this.file = file;
        }

        @Override
        public void execute(final CustomFutureCallBack callBack) {
            // Wraps the caller's callback so that only the success path changes; failures and
            // onPostExecute pass straight through.
            super.execute(new CustomFutureCallBack() {
                @Override
                public void onSuccess(String result) {
                    String name;
                    try {
                        // Takes data.file from the JSON answer. If reading throws, the caller gets
                        // onFail("Upload failed") instead of onSuccess, and post still calls
                        // onPostExecute afterwards.
                        name = JsonPath.compile("$.data.file").read(result, String.class);
                    } catch (Exception e) {
                        callBack.onFail("Upload failed");
                        return;
                    }
                    callBack.onSuccess(name);
                }

                @Override
                public void onFail(String message) {
                    callBack.onFail(message);
                }

                @Override
                public void onPostExecute() {
                    callBack.onPostExecute();
                }
            });
        }
    }

    public static class NewChatService extends BaseService {
        public NewChatService(Context context, String message, String filename, UsersList participants) {
            super(context, "new_chat");
            param("message", message);
            param("file", filename);
            List<String> usernames = new ArrayList<String>();
            // Each participant contributes only its username; the list must be non-null.
            for (User u : participants) {
                usernames.add(u.getUsername());
            }
            // Usernames are joined with commas: users "a" and "b" give "a,b". An empty list sends
            // an empty string.
            param("participants", TextUtils.join(",", usernames));
        }

        /** A club discussion. */
        public NewChatService(Context context, String message, int clubId, String subject) {
            super(context, "new_chat");
            // This form sends no participants, only the message, clubId and subject.
            param("message", message);
            param("clubId", clubId);
            param("subject", subject);
        }
    }

    public static class SendMessageService extends ChatIdService {
        /**
         * filename is the name of an already stored file; a null filename is not sent.
         */
        public SendMessageService(Context context, String message, String filename, int chatId) {
            super(context, "send_message", chatId);
            param("message", message);
            param("file", filename);
        }
    }

    public static class GetChatService extends ChatIdService {
        public GetChatService(Context context, int chatId) {
            super(context, "get_chat", chatId);
        }
    }

    public static class ReadChatService extends ChatIdService {
        public ReadChatService(Context context, int chatId) {
            super(context, "read_chat", chatId);
        }
    }

    public static class DeleteChatService extends ChatIdService {
        public DeleteChatService(Context context, int chatId) {
            super(context, "delete_chat", chatId);
        }
    }

    /**
     * Carries only chatId; start and stop differ only in their action.
     */
    public static class SendStartTypingService extends ChatIdService {
        public SendStartTypingService(Context context, int chatId) {
            super(context, "start_typing", chatId);
        }
    }

    public static class SendStopTypingService extends ChatIdService {
        public SendStopTypingService(Context context, int chatId) {
            super(context, "stop_typing", chatId);
        }
    }

    public static class InviteChatParticipantService extends ChatIdService {
        public InviteChatParticipantService(Context context, int chatId, String username) {
            super(context, "invite_chat_participant", chatId);
            param("username", username);
        }
    }

    public static class RemoveChatParticipantService extends ChatIdService {
        public RemoveChatParticipantService(Context context, int chatId, String username) {
            super(context, "remove_chat_participant", chatId);
            param("username", username);
        }
    }

    public static class GetClubService extends BaseService {
        public GetClubService(Context context, int clubId) {
            super(context, "get_club");
            param("clubId", clubId);
        }
    }

    public static class AddClubService extends BaseService {
        public AddClubService(Context context, String name, String description, String photo,
                              String background, double latitude, double longitude) {
            // The public constructor delegates to the package-private one with its own action, so
            // UpdateClubService can reuse the same six fields under another action.
            this(context, "add_club", name, description, photo, background, latitude, longitude);
        }

        AddClubService(Context context, String action, String name, String description, String photo,
                       String background, double latitude, double longitude) {
            super(context, action);
            param("name", name);
            param("description", description);
            param("photo", photo);
            param("background", background);
            param("latitude", latitude);
            param("longitude", longitude);
        }
    }

    public static class UpdateClubService extends AddClubService {
        public UpdateClubService(Context context, int clubId, String name, String description, String photo,
                                 String background, double latitude, double longitude) {
            super(context, "update_club", name, description, photo, background, latitude, longitude);
            // clubId is put after the six shared fields, so it comes last in the form.
            param("clubId", clubId);
        }
    }

    public static class DeleteClubService extends BaseService {
        public DeleteClubService(Context context, int clubId) {
            super(context, "delete_club");
            param("clubId", clubId);
        }
    }

    /** Without approve: username asks to join; with approve: the owner accepts or rejects username. */
    public static class ClubInvitationService extends UsernameService {
        public ClubInvitationService(Context context, String username, int clubId) {
            super(context, "club_invitation", username);
            param("clubId", clubId);
        }

        /**
         * Chains to the two-field constructor and then adds approve. Leaving it out sends no
         * approve field at all, which is a different request from approve=false.
         */
        public ClubInvitationService(Context context, String username, int clubId, boolean approve) {
            this(context, username, clubId);
            param("approve", approve);
        }
    }

    public static class RemoveClubMemberService extends UsernameService {
        public RemoveClubMemberService(Context context, int clubId, String username) {
            super(context, "remove_club_member", username);
            param("clubId", clubId);
        }
    }

    public static class GetMomentService extends MomentIdService {
        public GetMomentService(Context context, int momentId) {
            super(context, "get_moment", momentId);
        }
    }

    public static class LikeMomentService extends MomentIdService {
        public LikeMomentService(Context context, int momentId) {
            super(context, "like_moment", momentId);
        }
    }

    public static class UnlikeMomentService extends MomentIdService {
        public UnlikeMomentService(Context context, int momentId) {
            super(context, "unlike_moment", momentId);
        }
    }

    public static class DeleteMomentService extends MomentIdService {
        public DeleteMomentService(Context context, int momentId) {
            super(context, "delete_moment", momentId);
        }
    }

    /** Reports the moment; the server hides it from the reporter. */
    public static class BlockMomentService extends MomentIdService {
        public BlockMomentService(Context context, int momentId) {
            super(context, "block_moment", momentId);
        }
    }

    public static class CommentMomentService extends MomentIdService {
        public CommentMomentService(Context context, Moment moment, String comment) {
            // moment must be non-null; only its id is sent.
            super(context, "comment_moment", moment.getMomentId());
            param("comment", comment);
        }
    }

    public static class PostMomentService extends BaseService {
        public PostMomentService(Context context, String description, String fileName, double latitude, double longitude) {
            super(context, "post_moment");
            param("description", description);
            // Only the name string is sent; the file field stays null, so this is not a multipart
            // request.
            param("file", fileName);
            param("latitude", latitude);
            param("longitude", longitude);
        }
    }

    /** URLs of stored files: SERVER_DOMAIN/media/<name>; a full URL is returned unchanged. */
    public static class MediaService {
        /**
         * Passed as the size query value of image URLs.
         */
        public static final int IMAGE_SIZE_PROFILE = 200;
        public static final int IMAGE_SIZE_MOMENT_THUMBNAIL = 320;
        public static final int IMAGE_SIZE_MOMENT_LARGE = 1024;

        public static String generateImageUrl(String name, int size) {
            // A stored name "a.jpg" with size 200 gives SERVER_DOMAIN + "/media/a.jpg?size=200".
            // An http or https URL is returned unchanged, with no size added.
            return isUrl(name) ? name : ChatApp.SERVER_DOMAIN + "/media/" + name + "?size=" + size;
        }

        public static String generateAudioUrl(String name) {
            // Same as images but with no size parameter.
            return isUrl(name) ? name : ChatApp.SERVER_DOMAIN + "/media/" + name;
        }

        public static String generateVideoUrl(String name) {
            return isUrl(name) ? name : ChatApp.SERVER_DOMAIN + "/media/" + name;
        }

        private static boolean isUrl(String name) {
            return name != null && (name.startsWith("http://") || name.startsWith("https://"));
        }
    }
}
