/*
 * Stand-in for rxhttp's RxHttp, the class rxhttp's annotation processor generates (neither is served):
 * only what LicenceValidator calls, postJson(url).addAll(JsonObject).asString(). A real JSON POST,
 * handed on to OkHttp, on RxJava 3's io scheduler as rxhttp runs its requests; a reply other than
 * 2xx is an error, as in rxhttp.
 */
package rxhttp.wrapper.param;

import com.google.gson.JsonObject;

import java.io.IOException;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.schedulers.Schedulers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public final class RxHttp {
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    private static final OkHttpClient CLIENT = new OkHttpClient();

    private final String url;
    private final JsonObject body = new JsonObject();

    private RxHttp(String url) {
        this.url = url;
    }

    public static RxHttp postJson(String url) {
        return new RxHttp(url);
    }

    public RxHttp addAll(JsonObject params) {
        for (String key : params.keySet()) {
            body.add(key, params.get(key));
        }
        return this;
    }

    public Observable<String> asString() {
        return Observable.fromCallable(() -> {
            Request request = new Request.Builder().url(url).post(RequestBody.create(body.toString(), JSON)).build();
            try (Response response = CLIENT.newCall(request).execute()) {
                if (!response.isSuccessful()) {
                    throw new IOException("HTTP " + response.code() + " from " + url);
                }
                return response.body().string();
            }
        }).subscribeOn(Schedulers.io());
    }
}
