// Stand-in for the app's backend server (not the real one): the moments users have posted.
// Minimal version written by the posting helper; the moments helper owns this class.
package backend;

import java.util.ArrayList;
import java.util.List;

/** The posted moments, newest first. Callers hold the Store's monitor. */
final class Photos {
    static final class Photo {
        final int id;
        final Store.User owner;
        final String contentType, content, location;
        final List<String> urls;
        final long createdAt = System.currentTimeMillis();

        Photo(int id, Store.User owner, String contentType, String content, String location, List<String> urls) {
            this.id = id; this.owner = owner; this.contentType = contentType; this.content = content;
            this.location = location; this.urls = urls;
        }
    }

    static final List<Photo> all = new ArrayList<Photo>();
    private static int nextId = 1;

    static Photo add(Store.User owner, String contentType, String content, String location, List<String> urls) {
        Photo p = new Photo(nextId++, owner, contentType, content, location, new ArrayList<String>(urls));
        all.add(0, p);
        return p;
    }
}
