package brilerex.net.serafa.support;

public interface ResponseListener {
    // args[0] is "0" for an answer from the server, "1" for one from the local cache
    void onResponse(String response, String tag, String... args);
}
