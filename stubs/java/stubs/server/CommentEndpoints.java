package stubs.server;

import static stubs.server.StubServer.ok;
import static stubs.server.StubServer.reply;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the comment service (not the real one). comment-check.html tells whether the user
 * of the state has commented; comment.html gives the prompt of the type sent ("1" on request:
 * manual, "2" timed: auto), and records a comment when it carries "content" (as the game box
 * does once the player commented). Commented uids are kept in state "comments".
 */
class CommentEndpoints {

    static void install(final StubServer s) {
        s.state.putIfAbsent("comments", ConcurrentHashMap.<String>newKeySet());

        s.route("m.service.example/openapiv2/comment-check.html", new StubServer.Handler() {
            @Override
            public StubServer.Reply handle(StubServer.Request req) throws Exception {
                JSONObject user = ProviderEndpoints.user(s, req);
                if (user == null) {
                    return reply(606, "state expired", false);
                }
                boolean commented = comments(s).contains(user.optString("uid"));
                return reply(200, commented ? "You have already commented, thanks" : "not commented", commented);
            }
        });

        s.route("m.service.example/openapiv2/comment.html", new StubServer.Handler() {
            @Override
            public StubServer.Reply handle(StubServer.Request req) throws Exception {
                JSONObject user = ProviderEndpoints.user(s, req);
                if (user == null) {
                    return reply(606, "state expired", false);
                }
                if (req.param("content") != null) {
                    comments(s).add(user.optString("uid"));
                    return reply(200, "commented", true);
                }
                JSONObject prompt = new JSONObject()
                        .put("times", 2).put("total_times", 3).put("cycle", 300)
                        .put("content", "Enjoying the game? Tell others in the game box!")
                        .put("btn_x", new JSONObject())
                        .put("buttons", new JSONArray()
                                .put(new JSONObject().put("name", "Go comment").put("func", "comment"))
                                .put(new JSONObject().put("name", "Don't remind").put("func", "never"))
                                .put(new JSONObject().put("name", "Later").put("func", "later")));
                JSONObject result = new JSONObject()
                        .put("1".equals(req.param("type")) ? "manual" : "auto", prompt)
                        .put("comment", new JSONObject().put("not_comment", "No comment found")
                                .put("comment_success", "Thanks for your comment"));
                return ok(result);
            }
        });
    }

    @SuppressWarnings("unchecked")
    static Set<String> comments(StubServer s) {
        return (Set<String>) s.state.get("comments");
    }
}
