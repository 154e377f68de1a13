// Stand-in for the app's backend server (not the real one): the moments and their feedback.
package backend;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * Every moment ("photo") with its media urls and its feedback: likes ("10"), text ("20") and voice
 * ("30") comments. Kept in {@code Store.photos}; callers hold the Store's monitor.
 */
final class Photos {
    static final class Photo {
        final int id, ownerId;
        /** "10" photos or text only, "20" video, "30" voice. */
        final String contentType, content, location, createDate;
        final List<String> urls;
        final List<Feedback> feedbacks = new ArrayList<Feedback>();

        Photo(int id, int ownerId, String contentType, String content, String location, List<String> urls) {
            this.id = id; this.ownerId = ownerId; this.contentType = contentType;
            this.content = content; this.location = location; this.urls = urls;
            this.createDate = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(new Date());
        }
    }

    static final class Feedback {
        final int id, photoId, authorId;
        final String type, content;
        /** Seen by the moment's owner (always true for the owner's own feedback). */
        boolean read;

        Feedback(int id, int photoId, int authorId, String type, String content, boolean read) {
            this.id = id; this.photoId = photoId; this.authorId = authorId;
            this.type = type; this.content = content; this.read = read;
        }
    }

    /** Oldest first. */
    private final List<Photo> photos = new ArrayList<Photo>();
    private int nextPhotoId = 1, nextFeedbackId = 1;

    Photos() {
        // a seeded user's moments, so that her page is not empty
        Photo hike = add(10001, "10", "周末去香山爬山，红叶正好", "北京·香山", new ArrayList<String>());
        addFeedback(hike, 10002, "10", "").read = true;
        addFeedback(hike, 10002, "20", "风景真美！").read = true;
        add(10001, "10", "新学了一首歌，晚上唱给大家听", "", new ArrayList<String>());
    }

    /** A new moment of the owner; urls may be empty (a text moment). */
    Photo add(int ownerId, String contentType, String content, String location, List<String> urls) {
        Photo p = new Photo(nextPhotoId++, ownerId, contentType, content == null ? "" : content,
                location == null ? "" : location, new ArrayList<String>(urls));
        photos.add(p);
        return p;
    }

    Photo get(String photoId) {
        for (Photo p : photos) if (String.valueOf(p.id).equals(photoId)) return p;
        return null;
    }

    Photo get(int photoId) { return get(String.valueOf(photoId)); }

    void remove(Photo p) { photos.remove(p); }

    /** The owner's moments, newest first. */
    List<Photo> of(int ownerId) {
        List<Photo> list = new ArrayList<Photo>();
        for (Photo p : photos) if (p.ownerId == ownerId) list.add(p);
        Collections.reverse(list);
        return list;
    }

    /** Adds feedback; it is unread unless the moment's owner wrote it. */
    Feedback addFeedback(Photo p, int authorId, String type, String content) {
        Feedback f = new Feedback(nextFeedbackId++, p.id, authorId, type, content, authorId == p.ownerId);
        p.feedbacks.add(f);
        return f;
    }

    Feedback feedback(String feedbackId) {
        for (Photo p : photos)
            for (Feedback f : p.feedbacks)
                if (String.valueOf(f.id).equals(feedbackId)) return f;
        return null;
    }

    /** Removes the author's like of the moment; false when there was none. */
    boolean removeLike(Photo p, int authorId) {
        for (Iterator<Feedback> it = p.feedbacks.iterator(); it.hasNext(); ) {
            Feedback f = it.next();
            if (f.type.equals("10") && f.authorId == authorId) { it.remove(); return true; }
        }
        return false;
    }

    /** How much feedback on the owner's moments is unread. */
    int unread(int ownerId) {
        int n = 0;
        for (Photo p : photos) if (p.ownerId == ownerId) for (Feedback f : p.feedbacks) if (!f.read) n++;
        return n;
    }

    /** Marks all feedback on the owner's moments read. */
    void markRead(int ownerId) {
        for (Photo p : photos) if (p.ownerId == ownerId) for (Feedback f : p.feedbacks) f.read = true;
    }
}
