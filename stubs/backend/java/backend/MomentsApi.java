// Stand-in for the app's backend server (not the real one): moments, their feedback, and follow.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.List;

/** photo/getUserPhotoList, addComment, cancelLike, delComment, delPhoto, readComment,
 *  getCommentList; user/watch. Moments are added by photo/addPhoto through {@link Photos#add}. */
final class MomentsApi {
    private final Backend b;
    private final Store s;

    private MomentsApi(Backend b) { this.b = b; this.s = b.store; }

    static void register(Backend b) {
        MomentsApi m = new MomentsApi(b);
        b.route("photo/getUserPhotoList", m::userPhotoList);
        b.route("photo/addComment", m::addComment);
        b.route("photo/cancelLike", m::cancelLike);
        b.route("photo/delComment", m::delComment);
        b.route("photo/delPhoto", m::delPhoto);
        b.route("photo/readComment", m::readComment);
        b.route("photo/getCommentList", m::commentList);
        b.route("user/watch", m::watch);
    }

    /** The user's moments, newest first, from offset start. */
    private Object userPhotoList(Backend.Request r) {
        b.user(r);
        Store.User owner = userOf(r.get("userId"));
        JsonArray list = new JsonArray();
        for (Photos.Photo p : Backend.page(s.photos.of(owner.id), r, 10)) list.add(photoJson(p));
        return list;
    }

    /** Adds a like, text or voice comment; answers the moment's whole comment list. */
    private Object addComment(Backend.Request r) {
        Store.User u = b.user(r);
        Photos.Photo p = photo(r);
        String type = r.get("type") == null ? "" : r.get("type").trim();
        String content = r.get("content") == null ? "" : r.get("content").trim();
        if (type.equals("10")) {
            for (Photos.Feedback f : p.feedbacks)
                if (f.type.equals("10") && f.authorId == u.id) throw Backend.refuse("已经赞过了");
            content = "";
        } else if (type.equals("20") || type.equals("30")) {
            if (content.isEmpty()) throw Backend.refuse("评论内容不能为空");
        } else {
            throw Backend.refuse("评论类型错误");
        }
        s.photos.addFeedback(p, u.id, type, content);
        countUnread(p.ownerId);
        return comments(p.feedbacks);
    }

    private Object cancelLike(Backend.Request r) {
        Store.User u = b.user(r);
        Photos.Photo p = photo(r);
        if (!s.photos.removeLike(p, u.id)) throw Backend.refuse("还没有赞过");
        countUnread(p.ownerId);
        return Backend.OK;
    }

    /** The comment's author or the moment's owner may delete it. */
    private Object delComment(Backend.Request r) {
        Store.User u = b.user(r);
        Photos.Feedback f = s.photos.feedback(r.get("photoFeedbackId"));
        if (f == null) throw Backend.refuse("评论不存在");
        Photos.Photo p = s.photos.get(f.photoId);
        if (f.authorId != u.id && p.ownerId != u.id) throw Backend.refuse("只能删除自己的评论");
        p.feedbacks.remove(f);
        countUnread(p.ownerId);
        return Backend.OK;
    }

    private Object delPhoto(Backend.Request r) {
        Store.User u = b.user(r);
        Photos.Photo p = photo(r);
        if (p.ownerId != u.id) throw Backend.refuse("只能删除自己的动态");
        s.photos.remove(p);
        countUnread(u.id);
        return Backend.OK;
    }

    /** Marks the feedback on the caller's moments read. */
    private Object readComment(Backend.Request r) {
        Store.User u = b.user(r);
        s.photos.markRead(u.id);
        countUnread(u.id);
        return Backend.OK;
    }

    private Object commentList(Backend.Request r) {
        b.user(r);
        return comments(Backend.page(photo(r).feedbacks, r, 10));
    }

    /** The caller follows the user; the user's fans count grows. */
    private Object watch(Backend.Request r) {
        Store.User u = b.user(r);
        Store.User target = userOf(r.get("userId"));
        if (target == u) throw Backend.refuse("不能关注自己");
        if (!s.followsOf(u).add(target.id)) throw Backend.refuse("已经关注了");
        target.fansCount++;
        return Backend.OK;
    }

    // ---- helpers ----

    private Store.User userOf(String userId) {
        Store.User u = null;
        try { u = s.users.get(Integer.valueOf(userId.trim())); } catch (RuntimeException ignored) { }
        if (u == null) throw Backend.refuse("用户不存在");
        return u;
    }

    private Photos.Photo photo(Backend.Request r) {
        Photos.Photo p = r.get("photoId") == null ? null : s.photos.get(r.get("photoId").trim());
        if (p == null) throw Backend.refuse("动态不存在");
        return p;
    }


    private void countUnread(int ownerId) {
        s.users.get(ownerId).photoFeedbackNotReadCount = s.photos.unread(ownerId);
    }

    private JsonObject photoJson(Photos.Photo p) {
        JsonObject o = new JsonObject();
        o.addProperty("photoId", String.valueOf(p.id));
        o.addProperty("userId", String.valueOf(p.ownerId));
        o.addProperty("contentType", p.contentType);
        o.addProperty("content", p.content);
        o.addProperty("location", p.location);
        o.addProperty("createDate", p.createDate);
        JsonArray records = new JsonArray();
        for (String url : p.urls) {
            JsonObject rec = new JsonObject();
            rec.addProperty("url", url);
            records.add(rec);
        }
        o.add("photoRecords", records);
        o.add("photoFeedbacks", comments(p.feedbacks));
        return o;
    }

    private JsonArray comments(List<Photos.Feedback> feedbacks) {
        JsonArray list = new JsonArray();
        for (Photos.Feedback f : feedbacks) {
            Store.User author = s.users.get(f.authorId);
            JsonObject o = new JsonObject();
            o.addProperty("photoFeedbackId", String.valueOf(f.id));
            o.addProperty("photoId", String.valueOf(f.photoId));
            o.addProperty("type", f.type);
            o.addProperty("content", f.content);
            o.addProperty("masterUserId", String.valueOf(f.authorId));
            o.addProperty("masterUserName", author == null ? "" : author.name);
            list.add(o);
        }
        return list;
    }
}
