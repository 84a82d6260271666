/*
 * Wraps the note service's HTTP API in one process-wide instance. Platform code pushes
 * credentials, redirect URI, host type and access token into it, and every request reads them.
 * Authorization builds the web login URL and swaps the returned code for a token. Note creation,
 * upload and request() all sign the same way: the common OAuth fields are percent-encoded, sorted,
 * joined, signed with HMAC-SHA1 using the consumer secret, and sent as an Authorization header.
 * POST bodies are hand-built multipart form data. Map-returning calls parse JSON with Hashon and
 * return null when the body is empty.
 */
package cn.sharesdk.youdao;

import android.text.TextUtils;
import android.util.Base64;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.framework.authorize.AuthorizeListener;
import cn.sharesdk.framework.authorize.WebAuthorizeActivity;
import cn.sharesdk.framework.e;
import cn.sharesdk.framework.network.SSDKNetworkHelper;

import com.google.common.net.PercentEscaper;
import com.mob.tools.network.KVPair;
import com.mob.tools.network.NetworkHelper;
import com.mob.tools.network.RawNetworkCallback;
import com.mob.tools.network.StringPart;
import com.mob.tools.utils.Hashon;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * 有道的新接口可以任意传参数
 */
public class YouDaoApi extends e {
    private static YouDaoApi instance;

    /**
     * Created lazily on first use; the Platform passed on that first call is the one kept, and
     * later arguments are ignored.
     */
    public static YouDaoApi getInstance(Platform platform) {
        if (instance == null) {
            instance = new YouDaoApi(platform);
        }
        return instance;
    }

    /**
     * All set through setters and shared by every caller of the singleton. setHostType must run
     * before any method that builds a URL, because baseUrl is concatenated directly.
     */
    private SSDKNetworkHelper networkHelper;
    private String consumerKey;
    private String consumerSecret;
    private String redirectUri;
    private String accessToken;

    private YouDaoApi(Platform platform) {
        super(platform);
        networkHelper = SSDKNetworkHelper.getInstance();
    }

    public void setConsumerInfo(String consumerKey, String consumerSecret) {
        this.consumerKey = consumerKey;
        this.consumerSecret = consumerSecret;
    }

    private String baseUrl;

    public void setHostType(String hostType) {
        // Only the exact string "sandbox" selects the sandbox host; null and every other value
        // select production.
        if ("sandbox".equals(hostType)) {
            baseUrl = "https://sandbox.note.youdao.com";
        } else {
            baseUrl = "https://note.youdao.com";
        }
    }

    public void setRedirectUri(String redirectUri) {
        this.redirectUri = redirectUri;
    }

    public String getRedirectUri() {
        return redirectUri;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public cn.sharesdk.framework.authorize.b getAuthorizeWebviewClient(
            WebAuthorizeActivity activity) {
        return new YouDaoAuthorizeClient(activity);
    }

    public void authorize(AuthorizeListener listener) {
        b(listener);
    }

    /**
     * Values are appended as given, without encoding. With key "k" and redirect "r" the result is
     * baseUrl +
     * "/oauth/authorize2?client_id=k&response_type=code&redirect_uri=r&state=state&display=mobile".
     * The call is also recorded through ShareSDK.logApiEvent.
     */
    public String getAuthorizeUrl() {
        StringBuilder sb = new StringBuilder();
        sb.append("/oauth/authorize2").append('?');
        sb.append("client_id=").append(consumerKey).append('&');
        sb.append("response_type=code").append('&');
        sb.append("redirect_uri=").append(redirectUri).append('&');
        sb.append("state=state").append('&');
        sb.append("display=mobile");
        String defUrl = sb.toString();
        ShareSDK.logApiEvent("/oauth/authorize2", b());
        return baseUrl + defUrl;
    }

    /**
     * Form POST with the authorization_code grant. The raw body is returned, and "{}" replaces an
     * empty body so the caller parses an empty object instead of null.
     */
    public String requestAccessToken(String code) throws Throwable {
        // 请求URL
        ArrayList<KVPair<String>> params = new ArrayList<KVPair<String>>();
        params.add(new KVPair<String>("client_id", consumerKey));
        params.add(new KVPair<String>("client_secret", consumerSecret));
        params.add(new KVPair<String>("redirect_uri", redirectUri));
        params.add(new KVPair<String>("grant_type", "authorization_code"));
        params.add(new KVPair<String>("code", code));
        String url = baseUrl + "/oauth/access2";
        // 获取access_token
        String response = networkHelper.httpPost(url, params, "/oauth/access2", b());
        if (response != null && response.length() > 0) {
            return response;
        }
        return "{}";
    }

    /**
     * Unsigned GET that passes the token as an oauth_token query parameter; uid is not sent.
     */
    public HashMap<String, Object> getUserInfo(String uid) throws Throwable {
        String url = baseUrl + "/yws/open/user/get.json";
        ArrayList<KVPair<String>> params = new ArrayList<KVPair<String>>();
        params.add(new KVPair<String>("oauth_token", accessToken));
        String response = networkHelper.httpGet(url, params, null, null, "/yws/open/user/get.json", b());
        if (response != null && response.length() > 0) {
            return new Hashon().fromJson(response);
        }
        return null;
    }

    //*************************************有道 签名和鉴权***********************************************
    //拼接字符串：多个参数的拼接
    private String buildParamString(ArrayList<KVPair<String>> params) {
        // Joins the pairs as name=value with '&' and then percent-encodes the whole string. For
        // example, [a=1, b=2] becomes "a=1&b=2" and then "a%3D1%26b%3D2". Because sortParams has
        // already encoded each part, a space becomes %20 and then %2520. A null or empty list
        // gives "".
        if (params != null && params.size() > 0) {
            // 先拼接成普通连接符的串
            StringBuilder sb = new StringBuilder();
            int index = 0;
            for (KVPair<String> kv : params) {
                if (index > 0) {
                    sb.append('&');
                }
                sb.append(kv.name).append('=').append(kv.value);
                index++;
            }
            // 把拼接好的签名基础字符串进行百分号编码
            return percentEncode(sb.toString());
        }
        return "";
    }

    //签名方法
    public String sign(String baseString) throws Throwable {
        // 构造密钥
        String signKey = consumerSecret + '&' + "";
        SecretKeySpec keySpec = new SecretKeySpec(signKey.getBytes("utf-8"),
                "HMAC-SHA1");
        // 把签名基础字符串用HMAC-SHA1算法进行加密
        Mac mac = Mac.getInstance("HMAC-SHA1");
        mac.init(keySpec);
        byte[] result = mac.doFinal(baseString.getBytes("utf-8"));
        // 最后结果进行BASE64编码
        return new String(Base64.encode(result, Base64.NO_WRAP));
    }


    //设置授权头
    private ArrayList<KVPair<String>> buildAuthHeader(ArrayList<KVPair<String>> allParams) {
        // 授权头的格式为
        // Authorization: OAuth xxx="xxx", yyy="yyy", zzz="zzz"
        StringBuilder sb = new StringBuilder();
        // Produces `OAuth name="value", name2="value2"` in the input list's order, so the
        // signature added last stays last. Only values are percent-encoded here. The returned list
        // holds just the Authorization entry, and callers append any other headers to it.
        sb.append("OAuth ");
        int index = 0;
        for (KVPair<String> kv : allParams) {
            if (index > 0) {
                sb.append(',').append(" ");
            }
            String value = kv.value;
            value = percentEncode(value);
            sb.append(kv.name).append("=\"").append(value).append("\"");
            index++;
        }
        // 构造一个ArrayList<KVPair<String>>然后把授权头单独放进去
        ArrayList<KVPair<String>> result = new ArrayList<KVPair<String>>();
        result.add(new KVPair<String>("Authorization", sb.toString()));
        return result;
    }

    /**
     * Leaves letters, digits and -._~ unescaped; false means a space becomes %20, never '+'.
     */
    private PercentEscaper escaper = new PercentEscaper("-._~", false);

    public String percentEncode(String value) {
        // Null becomes "" so a token or key that was never set gives an empty value instead of an
        // exception.
        if (value == null) {
            return "";
        }
        return escaper.escape(value);
    }

    // 对请求参数进行排序
    public ArrayList<KVPair<String>> sortParams(ArrayList<KVPair<String>> params) {
        // 先构造一个map，并进行百分号编码
        HashMap<String, String> mapParams = new HashMap<String, String>();
        if (params != null) {
            for (KVPair<String> kv : params) {
                // 调用percentEncode()方法分别对参数的key和value进行百分号编码
                String key = percentEncode(kv.name);
                String value = percentEncode(kv.value);
                mapParams.put(key, value);
            }
        }

        // 按照参数名字典排序
        String[] keys = new String[mapParams.size()];
        int index = 0;
        for (Map.Entry<String, String> kv : mapParams.entrySet()) {
            keys[index] = kv.getKey();
            index++;
        }
        Arrays.sort(keys);
        // 重新拼装参数List
        ArrayList<KVPair<String>> allParams = new ArrayList<KVPair<String>>();
        for (String key : keys) {
            allParams.add(new KVPair<String>(key, mapParams.get(key)));
        }
        return allParams;
    }

    //取公共参数集合
    public ArrayList<KVPair<String>> getCommonParams() throws Throwable {
        // 如果有token，则向list中添加oauth_token参数
        ArrayList<KVPair<String>> results = new ArrayList<KVPair<String>>();
        // The token is included only when non-empty, so calls made before authorization are signed
        // without it.
        if (accessToken != null && accessToken.length() > 0) {
            results.add(new KVPair<String>("oauth_token", accessToken));
        }
        results.add(new KVPair<String>("oauth_consumer_key", consumerKey));
        results.add(new KVPair<String>("oauth_signature_method", "HMAC-SHA1"));
        // The timestamp is in seconds, and a fresh UUID nonce makes each signature different even
        // within the same second. The returned list is mutable, and callers append oauth_signature
        // to it.
        String timeStamp = String.valueOf(System.currentTimeMillis() / 1000);
        results.add(new KVPair<String>("oauth_timestamp", timeStamp));
        results.add(new KVPair<String>("oauth_nonce", UUID.randomUUID().toString()));
        results.add(new KVPair<String>("oauth_version", "2.0"));
        return results;
    }


    /**
     * Only the common OAuth fields enter the signature base string; the note fields in
     * internalParams go in the multipart body.
     */
    public HashMap<String, Object> createNote(String title,
                                              String content,
                                              String author,
                                              String source,
                                              String notebook) throws Throwable {

        String url = baseUrl + "/yws/open/note/create.json";

        // 加入公共参数
        ArrayList<KVPair<String>> allParams = getCommonParams();

        //构造internal参数
        ArrayList<KVPair<String>> internalParams = new ArrayList<KVPair<String>>();
        // Optional fields are left out when empty, while content is always added.
        if (!TextUtils.isEmpty(title)) {
            internalParams.add(new KVPair<String>("title", title));
        }

        if (!TextUtils.isEmpty(author)) {
            internalParams.add(new KVPair<String>("author", author));
        }

        if (!TextUtils.isEmpty(source)) {
            internalParams.add(new KVPair<String>("source", source));
        }

        if (!TextUtils.isEmpty(notebook)) {
            internalParams.add(new KVPair<String>("notebook", notebook));
        }

        internalParams.add(new KVPair<String>("content", content));

        // 对参数进行排序
        ArrayList<KVPair<String>> signParams = sortParams(allParams);

        // 拼接参数字符串
        String paramString = buildParamString(signParams);

        // 构造签名的基础字符串
        String signatureBaseString = "POST" + '&'
                + percentEncode(url) + '&' + paramString;
        // The base string is "POST&", then the encoded URL, then "&" and the encoded parameter
        // string; the method name must match the HTTP method actually sent.
        String signature = sign(signatureBaseString);

        // 然后把签名参数加入到参数列表中
        allParams.add(new KVPair<String>("oauth_signature", signature));

        // 再构造授权请求头
        ArrayList<KVPair<String>> readyHeaderParams = buildAuthHeader(allParams);
        // A placeholder Content-Type, completed by setMultipartContentType to
        // "multipart/form-data; boundary=<uuid>". The header and the body must use the same
        // boundary value.
        readyHeaderParams.add(new KVPair<String>("Content-Type", "multipart/form-data"));


        // 组装请求头
        String boundary = UUID.randomUUID().toString();
        ArrayList<KVPair<String>> myHeaderParams = setMultipartContentType(readyHeaderParams, boundary);
        StringPart mStringPart = buildMultipartBody(internalParams, boundary);

        //回调数据
        final HashMap<String, Object> result = new HashMap<String, Object>();
        // The anonymous callback cannot assign a local variable, so it stores the body in a final
        // map. The map is read as soon as rawPost returns, and an empty map means onResponse did
        // not run.
        networkHelper.rawPost(url, myHeaderParams, mStringPart, new RawNetworkCallback() {
            public void onResponse(InputStream theRealInput) throws Throwable {
                String resp = readStream(theRealInput);
                result.put("resp", resp);
            }
        }, "/yws/open/note/create.json", b());

        if (result.size() <= 0) {
            return null;
        }
        String response = (String) result.get("resp");

        if (response != null && response.length() > 0) {
            return new Hashon().fromJson(response);
        }
        return null;
    }

    //上传图片
    public HashMap<String, Object> uploadFile(String filePath) throws Throwable {
        // Signed exactly like createNote but with no extra fields. The file path is handed to
        // httpPost as the "file" pair, and only the Authorization header is set here.
        String url = baseUrl + "/yws/open/resource/upload.json";

        // 加入公共参数
        ArrayList<KVPair<String>> allParams = getCommonParams();

        // 对参数进行排序
        ArrayList<KVPair<String>> signParams = sortParams(allParams);

        // 拼接参数字符串
        String paramString = buildParamString(signParams);

        // 构造签名的基础字符串
        String signatureBaseString = "POST" + '&'
                + percentEncode(url) + '&' + paramString;
        String signature = sign(signatureBaseString);

        // 然后把签名参数加入到参数列表中
        allParams.add(new KVPair<String>("oauth_signature", signature));

        // 再构造授权请求头
        ArrayList<KVPair<String>> readyHeaderParams = buildAuthHeader(allParams);

        // 读取需要build成httpEntity的内容
        KVPair<String> fileK = new KVPair<String>("file", filePath);

        // 发送请求
        String response = networkHelper.httpPost(url, null, fileK, readyHeaderParams, null, "/yws/open/resource/upload.json", b());
        if (response != null && response.length() > 0) {
            return new Hashon().fromJson(response);
        }
        return null;
    }

    //提供任意请求的接口
    public HashMap<String, Object> request(String url, String method,
                                           HashMap<String, Object> params,
                                           HashMap<String, String> file) throws Throwable {
        // A null method gives null. The method is matched case-insensitively, and anything other
        // than GET or POST falls through to null.
        if (method == null) {
            return null;
        }

        //超时设置暂不开放
        NetworkHelper.NetworkTimeOut timeOut = null;

        // GET signs only the common OAuth fields and sends them in the header.
        if ("GET".equals(method.toUpperCase())) {
            // 加入公共参数
            ArrayList<KVPair<String>> allParams = getCommonParams();

            // 对参数进行排序
            ArrayList<KVPair<String>> signParams = sortParams(allParams);

            // 拼接参数字符串
            String paramString = buildParamString(signParams);

            // 构造签名的基础字符串
            String signatureBaseString = "GET" + '&'
                    + percentEncode(url) + '&' + paramString;
            String signature = sign(signatureBaseString);

            // 然后把签名参数加入到参数列表中
            allParams.add(new KVPair<String>("oauth_signature", signature));

            // 再构造授权请求头
            ArrayList<KVPair<String>> readyHeaderParams = buildAuthHeader(allParams);

            // 发送请求
            String response = networkHelper.httpGet(url, null, readyHeaderParams, timeOut);
            if (response != null && response.length() > 0) {
                return new Hashon().fromJson(response);
            }
        } else if ("POST".equals(method.toUpperCase())) {
            // 加入公共参数
            ArrayList<KVPair<String>> allParams = getCommonParams();

            // 普通文本
            ArrayList<KVPair<String>> internalParams = new ArrayList<KVPair<String>>();
            // POST puts every caller parameter into the multipart body; String.valueOf turns, for
            // example, Integer 5 into "5" and a null value into "null".
            if (params != null && params.size() > 0) {
                for (Map.Entry<String, Object> kv : params.entrySet()) {
                    internalParams.add(new KVPair<String>(kv.getKey(), String.valueOf(kv.getValue())));
                }
            }

            // 对参数进行排序
            ArrayList<KVPair<String>> signParams = sortParams(allParams);

            // 拼接参数字符串
            String paramString = buildParamString(signParams);

            // 构造签名的基础字符串
            String signatureBaseString = "POST" + '&' + percentEncode(url) + '&' + paramString;
            String signature = sign(signatureBaseString);

            // 然后把签名参数加入到参数列表中
            allParams.add(new KVPair<String>("oauth_signature", signature));

            // 再构造授权请求头
            ArrayList<KVPair<String>> readyHeaderParams = buildAuthHeader(allParams);

            readyHeaderParams.add(new KVPair<String>("Content-Type", "multipart/form-data"));

            String boundary = UUID.randomUUID().toString();
            ArrayList<KVPair<String>> myHeaderParams = setMultipartContentType(readyHeaderParams, boundary);
            StringPart mStringPart = buildMultipartBody(internalParams, boundary);

            final HashMap<String, Object> result = new HashMap<String, Object>();
            networkHelper.rawPost(url, myHeaderParams, mStringPart, new RawNetworkCallback() {
                public void onResponse(InputStream theRealInput) throws Throwable {
                    String resp = readStream(theRealInput);
                    result.put("resp", resp);
                }
            }, timeOut);

            // The same final-map hand-off as createNote; the timeout stays null, so the helper's
            // default applies.
            if (result.size() <= 0) {
                return null;
            }
            String response = (String) result.get("resp");

            if (response != null && response.length() > 0) {
                return new Hashon().fromJson(response);
            }
        }
        return null;
    }

    // Content-Type: multipart/form-data; boundary=xxxxxxx
    private ArrayList<KVPair<String>> setMultipartContentType(ArrayList<KVPair<String>> headerParams,
                                                              String boundary) {
        // Copies the header list and appends the boundary to each Content-Type entry; for example,
        // "multipart/form-data" becomes "multipart/form-data; boundary=B". A null list yields just
        // that Content-Type header.
        ArrayList<KVPair<String>> result = new ArrayList<KVPair<String>>();
        if (headerParams != null) {
            for (KVPair<String> kv : headerParams) {
                if ("Content-Type".equals(kv.name)) {
                    result.add(new KVPair<String>("Content-Type", kv.value + "; boundary=" + boundary));
                } else {
                    result.add(kv);
                }
            }
        } else {
            result.add(new KVPair<String>("Content-Type", "multipart/form-data; boundary=" + boundary));
        }
        return result;
    }

    // 适用于小数据量
    private StringPart buildMultipartBody(ArrayList<KVPair<String>> allParams, String boundary) {
        // Each pair becomes "--B\r\nContent-Disposition: form-data;
        // name=\"title\"\r\n\r\nvalue\r\n", and "--B--\r\n" closes the body. Values are written
        // raw, so the body is suited to text fields only. A null list gives only the closing line.
        StringPart result = new StringPart();
        if (allParams != null) {
            for (KVPair<String> kv : allParams) {
                result.append("--").append(boundary).append("\r\n");
                result.append("Content-Disposition: form-data; name=\"").append(kv.name).append("\"\r\n\r\n")
                        .append(kv.value).append("\r\n");
            }
        }
        result.append("--").append(boundary).append("--\r\n");
        return result;
    }

    //读取流
    public String readStream(InputStream theRealInput) throws Throwable {
        // A null stream gives "". Otherwise the stream is decoded as UTF-8 in 1024-character
        // chunks until read returns -1.
        if (theRealInput == null) {
            return "";
        }
        Reader reader = new InputStreamReader(theRealInput, "UTF-8");
        StringBuffer sb = new StringBuffer();
        char[] cs = new char[1024];
        for (int i = reader.read(cs); i != -1; i = reader.read(cs)) {
            sb.append(cs, 0, i);
        }
        return sb.toString();
    }

}
