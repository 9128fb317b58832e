/*
 * Acts as a Feign transport that sends each call one of two ways, depending on the language it was
 * built with. For JAVA it treats the URL host as a service id and asks the load balancer for an
 * instance. It then re-sends the request there with the MDC sessionId header added, and checks the
 * JSON reply's code through getResponse. For GO or PHP it POSTs the body as UTF-8 JSON to the
 * given URL, rewriting the body with changeRequest and unwrapping the reply with changeResponse.
 * Both paths log the stack trace and then rethrow failures as BnException.
 */
package com.company.api.conf;

import cn.hutool.core.io.IoUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.company.util.exception.BnException;
import com.company.util.util.JwtUtils;

import feign.Client;
import feign.Request;
import feign.Response;
import feign.form.util.CharsetUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cloud.client.ServiceInstance;
import org.springframework.cloud.client.loadbalancer.LoadBalancerClient;

public class FeignClient implements Client {

    private static final Logger log = LoggerFactory.getLogger(FeignClient.class);

    @Autowired
    private ClientProperties clientProperties;

    @Autowired
    LoadBalancerClient loadBalancerClient;

    /**
     * Defaults to JAVA, so the no-argument constructor gives the load-balanced path; any other
     * value selects the direct POST path.
     */
    private Language language = Language.JAVA;

    public FeignClient() {
    }

    public FeignClient(Language language) {
        this.language = language;
    }

    /**
     * The Feign HTTP method is kept only on the JAVA path; the other path sends a POST whatever
     * method the interface declares.
     */
    @Override
    public Response execute(Request request, Request.Options options) throws IOException {

        if (language == Language.JAVA) {
            URI uri = URI.create(request.url());
            // Keeps the raw, still-encoded path and query, e.g. host user-service with path
            // /a/b?x=1 gives serviceId user-service and path /a/b?x=1.
            String path = uri.getRawQuery() == null ? uri.getRawPath() : uri.getRawPath() + "?" + uri.getRawQuery();
            String serviceId = uri.getHost();
            // Feign's built-in HttpURLConnection client; the null SSL factory and hostname
            // verifier leave the connection's own defaults in place.
            Client.Default def = new Client.Default(null, null);

            // Copied so the added sessionId header goes only to the forwarded request, not to the
            // incoming one.
            Map<String, Collection<String>> headers = new HashMap<>(request.headers());
            try {
                String sessionId = MDC.get("sessionId");
                // Sends the current thread's MDC sessionId to the target service; when none is
                // set, the header list holds a single null.
                headers.put("sessionId", Collections.singletonList(sessionId));
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
                log.error(BnException.stackTrace(e));
            }
            try {
                // A null instance means nothing is registered under that id; the message asks the
                // user to check that the service is started and that its spring name matches the
                // id.
                ServiceInstance serviceInstance = loadBalancerClient.choose(serviceId);
                if (serviceInstance == null) {
                    throw BnException.on("未获取到注册实例，请检查服务id:{0},是否启动,并与spring-name一致", serviceId);
                }
                // Only the scheme, host and port change to the chosen instance's base URI; the
                // path and query are reused unchanged.
                String url = serviceInstance.getUri() + path;

                // Method and body carry over from the incoming request; only the URL and the added
                // header differ.
                Request reloadRequest = Request.create(request.httpMethod(), url, headers, request.requestBody());
                Response response = def.execute(reloadRequest, options);
                // getResponse reads and closes the body and throws on a non-zero JSON code, so the
                // response below is built only when the payload passes that check.
                String body = getResponse(response);
                // Rebuilt from the string because the original body stream has already been
                // consumed; status and headers come from the real response, while request points
                // at the original Feign request.
                return Response.builder()
                        .body(body.getBytes(CharsetUtil.UTF_8))
                        .request(request)
                        .headers(response.headers())
                        .status(response.status())
                        .build();
            } catch (Exception e) {
                log.error(BnException.stackTrace(e));
                // A BnException, such as the code error from getResponse or the missing-instance
                // error, is rethrown as it is, so its code and message survive; anything else
                // becomes a new BnException carrying only the message.
                throw e instanceof BnException ? (BnException) e : BnException.on(e.getMessage());
            }
        }

        // A new HTTP client per call, closed by try-with-resources once the body has been read.
        try (CloseableHttpClient httpClient = HttpClients.createDefault()) {
            //创建post请求
            HttpPost post = new HttpPost(request.url());

            post.addHeader("Content-Type", "application/json;charset=UTF-8");
            // changeRequest decides the body: a signature wrapper for PHP, the original text for
            // GO.
            post.setEntity(new StringEntity(changeRequest(request), "UTF-8"));
            HttpResponse httpResponse = httpClient.execute(post);
            byte[] body = EntityUtils.toByteArray(httpResponse.getEntity());

            // changeResponse strips the status fields, so Feign's decoder sees only the payload.
            String responseBody = changeResponse(new String(body, CharsetUtil.UTF_8));
            Map<String, Collection<String>> headers = new HashMap<>();
            // Repeated header names are grouped into one list, matching Feign's multi-valued
            // header map.
            for (Header header : httpResponse.getAllHeaders()) {
                headers.computeIfAbsent(header.getName(), name -> new ArrayList<>()).add(header.getValue());
            }

            return Response.builder()
                    .body(responseBody.getBytes(CharsetUtil.UTF_8))
                    .request(request)
                    .headers(headers)
                    .status(httpResponse.getStatusLine().getStatusCode())
                    .build();
        } catch (Exception e) {
            log.error(BnException.stackTrace(e));
            // Any failure here, including one raised while converting the reply, loses its type
            // and keeps only its message.
            throw BnException.on(e.getMessage());
        }
    }

    /**
     * 转换go或php返回内容到java
     */
    public String changeResponse(String responseBody) {
        if (clientProperties.getDebug()) {
            log.debug("响应数据go或php转换前(包含状态): {}", responseBody);
        }
        if (!JSON.isValidObject(responseBody)) {
            BnException.of("响应内容不是JSON格式{0}", responseBody);
        }

        JSONObject jsonObject = JSONObject.parseObject(responseBody);
        // 不包含code 抛出异常
        if (!jsonObject.containsKey("code")) {
            BnException.of("响应内容不包含code,内容{0}", responseBody);
        }
        // code is removed from the object so it never appears in the returned body.
        Integer code = jsonObject.getInteger("code");
        jsonObject.remove("code");
        // Any non-zero code is an error; msg is preferred over message when both are present.
        if (code != 0) {
            // 必须包含msg或message,否则抛出异常
            if (!jsonObject.containsKey("msg") && !jsonObject.containsKey("message")) {
                BnException.of("响应内容,code!=0时必须包含msg或message,内容{0}", responseBody);
            }

            String msg = "";
            if (jsonObject.containsKey("msg")) {
                msg = jsonObject.getString("msg");
                jsonObject.remove("msg");
            } else {
                msg = jsonObject.getString("message");
                jsonObject.remove("message");
            }
            BnException.of("{0}", msg);
        }

        // 去掉状态后的内容
        String body = null;
        // With a content key, the body is that value alone as a string, e.g. {code:0,
        // content:{a:1}} gives {"a":1}; any other keys beside content are dropped.
        if (jsonObject.containsKey("content")) {
            // content 里面的内容作为返回内容
            body = jsonObject.getString("content");

            jsonObject.remove("content");
        } else {
            // 去掉code后,或者去掉code,msg两个key后,不为空同样也是返回内容
            if (!jsonObject.isEmpty()) {
                // Without content, the remaining keys form the body, e.g. {code:0, data:[1]} gives
                // a pretty-printed {"data":[1]}, and null values are kept as explicit nulls.
                body = JSONObject.toJSONString(jsonObject, SerializerFeature.PrettyFormat, SerializerFeature.WriteMapNullValue);
            }
        }
        if (clientProperties.getDebug()) {
            log.debug("响应数据go或php转换后(去掉状态): {}", body);
        }
        // A reply holding only code, such as {code:0}, returns an empty string rather than null.
        if (body == null) {
            body = "";
        }
        return body;
    }

    /**
     * 转换java到go或php请求内容
     */
    public String changeRequest(Request request) {
        String requestBody = request.requestBody().asString();
        // The URL is logged at info level on every call; body text is logged only when debug is
        // on.
        log.info("请求服务器地址: {}", request.url());
        if (clientProperties.getDebug()) {
            log.debug("请求数据转换前: {}", requestBody);
        }

        // 如果是PHP 需要格式化内容,签名
        if (Language.PHP.equals(language)) {
            // 如果包含notSign,跳过签名
            if (!requestBody.contains("notSign")) {
                // The original body is not sent by itself; it travels only inside the token signed
                // with the body, the from and to service names and the key. A body containing the
                // text notSign anywhere, even inside a value, is sent unchanged.
                Map<String, String> out = new HashMap<>();
                out.put("signature", JwtUtils.signature(
                        requestBody,
                        clientProperties.getPhp().getFromService(),
                        clientProperties.getPhp().getToService(),
                        clientProperties.getPhp().getKey()
                ));
                requestBody = JSON.toJSONString(out);

                if (clientProperties.getDebug()) {
                    log.debug("请求数据转换后: {}", requestBody);
                }
            }
            return requestBody;
        }

        // go 内容保持不变
        if (clientProperties.getDebug()) {
            log.debug("转换后请求数据: {}", requestBody);
        }
        // GO bodies are forwarded exactly as Feign's encoder produced them.
        return requestBody;
    }

    /**
     * Lines are joined without separators, so line breaks in the body are dropped. Arrays, scalars,
     * non-JSON bodies, and objects with code 0 or no code are returned as they are.
     */
    public String getResponse(Response response) {
        try (Reader reader = response.body().asReader(CharsetUtil.UTF_8)) {
            final BufferedReader bufferedReader = IoUtil.getReader(reader);
            String body = bufferedReader.lines().collect(Collectors.joining());
            if (JSON.isValid(body)) {
                // 数组或标量
                if (!JSON.isValidObject(body)) {
                    return body;
                }

                JSONObject jsonObject = JSON.parseObject(body);
                if (jsonObject.containsKey("code")) {
                    // 如果含有code且code不为0,抛出异常
                    Integer code = jsonObject.getInteger("code");
                    if (code != 0) {
                        String msg = "";
                        if (jsonObject.containsKey("msg")) {
                            msg = jsonObject.getString("msg");
                        } else if (jsonObject.containsKey("message")) {
                            msg = jsonObject.getString("message");
                        } else {
                            msg = "接口通信失败";
                        }
                        // Unlike changeResponse, this leaves the body intact on success, code
                        // included. A non-zero code with neither msg nor message falls back to a
                        // generic communication-failure text, e.g. {code:5} throws BnException
                        // with code 5.
                        throw new BnException(code, msg);
                    }
                }
            }
            return body;
        } catch (IOException e) {
            log.error(BnException.stackTrace(e));
            // Read failures are logged and turned into a BnException carrying only the message.
            throw BnException.on(e.getMessage());
        }
    }
}
