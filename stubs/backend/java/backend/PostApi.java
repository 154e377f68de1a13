// Stand-in for the app's backend server (not the real one): posting a moment.
package backend;

import java.util.List;

/** photo/addPhoto; the photos, video or voice clip of a moment are uploaded first through upload. */
final class PostApi {
    static final int MAX_PHOTOS = 9;
    static final int MAX_CONTENT = 250;

    private final Backend b;

    private PostApi(Backend b) { this.b = b; }

    static void register(Backend b) {
        b.route("photo/addPhoto", new PostApi(b)::addPhoto);
    }

    /** contentType "10" photos or text, "20" one video, "30" one voice clip; url repeated. */
    private Object addPhoto(Backend.Request r) {
        Store.User u = b.user(r);
        String type = r.get("contentType");
        String content = r.get("content") == null ? "" : r.get("content");
        String location = r.get("location") == null ? "" : r.get("location").trim();
        List<String> urls = r.all("url");
        // The upload type that each kind of moment needs: 10 image, 30 video, 20 audio.
        String fileType;
        if ("10".equals(type)) {
            if (urls.size() > MAX_PHOTOS) throw Backend.refuse("最多发布" + MAX_PHOTOS + "张图片");
            if (urls.isEmpty() && content.trim().isEmpty()) throw Backend.refuse("请输入内容");
            fileType = "10";
        } else if ("20".equals(type) || "30".equals(type)) {
            if (urls.size() != 1) throw Backend.refuse("20".equals(type) ? "请上传一个视频" : "请上传一段语音");
            fileType = "20".equals(type) ? "30" : "20";
        } else {
            throw Backend.refuse("动态类型错误");
        }
        if (content.length() > MAX_CONTENT) throw Backend.refuse("内容不能超过" + MAX_CONTENT + "个字");
        String prefix = b.url() + "/files/";
        for (String url : urls) {
            Store.StoredFile f = url.startsWith(prefix) ? b.store.files.get(url.substring(prefix.length())) : null;
            if (f == null || f.ownerId != u.id || !f.type.equals(fileType)) throw Backend.refuse("文件不存在或类型不符");
        }
        b.store.photos.add(u.id, type, content, location, urls);
        return Backend.OK;
    }
}
