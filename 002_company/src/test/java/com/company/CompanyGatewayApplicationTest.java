/*
 * Starts the whole gateway on a random port against a local JDK HttpServer that plays the
 * downstream service, and checks the Feign clients in JAVA, GO and PHP mode, the error decoder,
 * RestFilter and AsyncFeignClient. Each test sets the server's status and reply through
 * downstreamAnswers, makes a call, then reads lastUri, lastSession and lastBody, which the handler
 * thread writes; they are volatile so the test thread sees those writes. Because the server and
 * these fields are static and shared, tests that change the reply must not run in parallel.
 */
package com.company;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.hutool.jwt.JWT;
import cn.hutool.jwt.JWTUtil;

import com.alibaba.fastjson.JSON;
import com.company.api.base.UserMsg;
import com.company.api.conf.ClientProperties;
import com.company.api.conf.FeignClientException;
import com.company.api.conf.FeignConfiguration;
import com.company.api.demo.api.DemoApis;
import com.company.util.exception.BnException;
import com.company.util.feign.AsyncFeignClient;
import com.company.util.filter.RestFilter;
import com.sun.net.httpserver.HttpServer;

import feign.codec.ErrorDecoder;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.slf4j.MDC;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.cloud.openfeign.FeignClientBuilder;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Import;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@Import(CompanyGatewayApplicationTest.DemoController.class)
class CompanyGatewayApplicationTest {

    /** The downstream service: answers every call with status and reply, and keeps the last request. */
    private static final HttpServer downstream;
    /**
     * These defaults answer 200 with an empty body until a test calls downstreamAnswers.
     */
    private static volatile int status = 200;
    private static volatile String reply = "";
    private static volatile String lastUri;
    private static volatile String lastSession;
    private static volatile String lastBody;

    static {
        try {
            // Port 0 lets the OS pick a free port, which downstreamAddress reads back; a backlog
            // of 0 means the system default.
            downstream = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        } catch (IOException e) {
            // A static initialiser cannot throw a checked exception, so the IOException is
            // wrapped.
            throw new IllegalStateException(e);
        }
        // One handler at the root serves every path; it records the request before answering, so
        // by the time a client call returns, the fields describe that call.
        downstream.createContext("/", exchange -> {
            lastUri = exchange.getRequestMethod() + " " + exchange.getRequestURI();
            lastSession = exchange.getRequestHeaders().getFirst("sessionId");
            lastBody = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            byte[] out = reply.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json;charset=UTF-8");
            // With an empty reply the length is 0, which the JDK server treats as a chunked body;
            // otherwise exactly out.length bytes must follow.
            exchange.sendResponseHeaders(status, out.length);
            exchange.getResponseBody().write(out);
            exchange.close();
        });
        // Started in the static block so that its port exists before Spring reads the dynamic
        // properties.
        downstream.start();
    }

    @DynamicPropertySource
    static void downstreamAddress(DynamicPropertyRegistry registry) {
        // Runs before the context starts: demo-java's Ribbon server list and demo.url, used by
        // GoApi and PhpApi, both point at the local server.
        registry.add("demo-java.ribbon.listOfServers", () -> "127.0.0.1:" + downstream.getAddress().getPort());
        registry.add("demo.url", () -> "http://127.0.0.1:" + downstream.getAddress().getPort());
    }

    @AfterAll
    static void stopDownstream() {
        // stop(0) closes the server at once, without waiting for open exchanges.
        downstream.stop(0);
    }

    /** A gateway endpoint that calls the JAVA client and shows the user RestFilter set. */
    @RestController
    static class DemoController {
        @Autowired
        DemoApis.JavaApi javaApi;

        @GetMapping("/demo")
        public String demo() {
            // Joins the downstream answer with UserMsg's toString, so a test sees both the call's
            // result and the user set for this request thread.
            return javaApi.echo("gateway") + " " + UserMsg.current();
        }
    }

    @Autowired
    ApplicationContext context;
    @Autowired
    TestRestTemplate rest;
    @Autowired
    ClientProperties clientProperties;
    @Autowired
    AsyncFeignClient asyncFeignClient;
    @Autowired
    DemoApis.JavaApi javaApi;
    @Autowired
    DemoApis.MissingApi missingApi;
    @Autowired
    DemoApis.GoApi goApi;
    @Autowired
    DemoApis.PhpApi phpApi;

    private static void downstreamAnswers(int code, String body) {
        status = code;
        reply = body;
    }

    /**
     * Returns the message of the RuntimeException the call throws; assertThrows also accepts
     * subclasses such as BnException.
     */
    private static String failure(Runnable call) {
        return assertThrows(RuntimeException.class, call::run).getMessage();
    }

    @Test
    void contextStartsWithFeignConfigurationAndFilter() {
        // The ErrorDecoder bean must be a FeignClientException, not some other decoder.
        assertTrue(context.getBean(ErrorDecoder.class) instanceof FeignClientException);
        context.getBean(FeignConfiguration.class);
        context.getBean(AsyncFeignClient.class);
        context.getBean(RestFilter.class);
    }

    @Test
    void everyGatewayRequestPassesRestFilter() {
        downstreamAnswers(200, "[1]");
        HttpHeaders headers = new HttpHeaders();
        headers.add("sessionId", "session-42");
        // This header gives user id 7 and that mobile on the request thread.
        headers.add("user-info", "userinfo_7_13800000000");
        String body = rest.exchange("/demo", HttpMethod.GET, new HttpEntity<>(headers), String.class).getBody();

        // startsWith leaves out the rest of the UserMsg text, which also lists every request
        // header.
        assertTrue(body.startsWith("[1] UserMsg(userId=7, mobile=13800000000"), body);
        // The sessionId sent to the gateway reaches the downstream call, so it is carried from the
        // incoming request into the Feign request.
        assertEquals("session-42", lastSession);
    }

    @Test
    void javaModeCallsTheServiceThroughTheLoadBalancer() {
        // In JAVA mode the sessionId in the calling thread's MDC becomes the outgoing sessionId
        // header.
        MDC.put("sessionId", "s-1");
        try {
            downstreamAnswers(200, "123");
            assertEquals("123", javaApi.echo("a b"));
            // The space in the parameter is sent encoded as %20.
            assertEquals("GET /java/echo?name=a%20b", lastUri);
            assertEquals("s-1", lastSession);

            // A body that is not JSON, and JSON with code 0, both come back whole rather than
            // unwrapped.
            downstreamAnswers(200, "not json");
            assertEquals("not json", javaApi.echo("x"));
            downstreamAnswers(200, "{\"code\":0,\"id\":1}");
            assertEquals("{\"code\":0,\"id\":1}", javaApi.echo("x"));
        } finally {
            // MDC is per thread; clearing it keeps s-1 from leaking into later tests on this
            // thread.
            MDC.clear();
        }
        // A non-zero code becomes a BnException carrying that code, with msg as its text, or
        // message when msg is absent.
        downstreamAnswers(200, "{\"code\":3,\"msg\":\"库存不足\"}");
        BnException e = assertThrows(BnException.class, () -> javaApi.echo("x"));
        assertEquals("库存不足", e.getMessage());
        assertEquals(3, e.getCode());
        downstreamAnswers(200, "{\"code\":3,\"message\":\"余额不足\"}");
        assertEquals("余额不足", failure(() -> javaApi.echo("x")));

        // A service with no registered instance fails with a message naming its service id.
        assertEquals("未获取到注册实例，请检查服务id:demo-missing,是否启动,并与spring-name一致", failure(missingApi::echo));
    }

    @Test
    void errorStatusWithoutEnvelopeGoesThroughTheErrorDecoder() {
        downstreamAnswers(500, "{\"error\":\"boom\"}");
        // An error status is reported after a fixed prefix and CRLF, with a JSON body
        // pretty-printed and any other body kept as text.
        assertEquals("内部接口调用异常\r\n{\n\t\"error\":\"boom\"\n}", failure(() -> javaApi.echo("x")));
        downstreamAnswers(502, "bad gateway");
        assertEquals("内部接口调用异常\r\nbad gateway", failure(() -> javaApi.echo("x")));
    }

    @Test
    void goModeUnwrapsTheEnvelope() {
        Map<String, Object> request = Collections.singletonMap("id", 5);
        // GO mode returns the content field as JSON text.
        downstreamAnswers(200, "{\"code\":0,\"msg\":\"ok\",\"content\":{\"id\":1}}");
        assertEquals("{\"id\":1}", goApi.call(request));
        assertEquals("POST /go", lastUri);
        assertEquals("{\"id\":5}", lastBody);
        // item reads the same reply, now decoded into the declared Map type.
        assertEquals(Collections.singletonMap("id", 1), goApi.item());

        downstreamAnswers(200, "{\"code\":0,\"name\":null}");
        // Without content, the whole object minus code is returned, pretty-printed, and the null
        // name is kept.
        assertEquals("{\n\t\"name\":null\n}", goApi.call(request));

        downstreamAnswers(200, "{\"code\":1,\"message\":\"参数错误\"}");
        assertEquals("参数错误", failure(() -> goApi.call(request)));
        // A JSON array, or an object with no code, is rejected with the body in the message.
        downstreamAnswers(200, "[{\"code\":0}]");
        assertEquals("响应内容不是JSON格式[{\"code\":0}]", failure(() -> goApi.call(request)));
        downstreamAnswers(200, "{\"id\":1}");
        assertEquals("响应内容不包含code,内容{\"id\":1}", failure(() -> goApi.call(request)));
    }

    @Test
    void goModeClosesItsConnection() throws Exception {
        // A raw socket with a backlog of 1 replaces HttpServer so that the test can watch the
        // connection itself.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // FeignClientBuilder builds a GoApi aimed at this socket's port instead of demo.url.
            DemoApis.GoApi api = new FeignClientBuilder(context).forType(DemoApis.GoApi.class, "demo-go")
                    .url("http://127.0.0.1:" + server.getLocalPort()).build();
            // The call runs on another thread, because this thread must accept the connection and
            // answer it.
            CompletableFuture<String> call = CompletableFuture.supplyAsync(() -> api.call(Collections.emptyMap()));
            try (Socket socket = server.accept()) {
                byte[] body = "{\"code\":0,\"content\":\"ok\"}".getBytes(StandardCharsets.UTF_8);
                // A bare HTTP/1.1 response with Content-Length and no Connection header, so
                // whether the connection closes depends on the client.
                socket.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Length: " + body.length + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
                socket.getOutputStream().write(body);
                assertEquals("ok", call.get(5, TimeUnit.SECONDS));
                // The connection ends once the call returns: the request is read to its end, not to a timeout.
                socket.setSoTimeout(5000);
                // readAllBytes returns only once the client closes its side; a connection kept
                // open would hit the 5 second timeout and fail the test.
                socket.getInputStream().readAllBytes();
            }
        }
    }

    @Test
    void phpModeSignsTheBody() {
        downstreamAnswers(200, "{\"code\":0,\"content\":\"done\"}");
        assertEquals("done", phpApi.call(Collections.singletonMap("id", 5)));
        // The PHP body is replaced by a JSON object whose signature field holds a JWT.
        String token = JSON.parseObject(lastBody).getString("signature");
        // The token must verify with the configured PHP key and carry the original body, this
        // gateway's name and the target service name.
        assertTrue(JWTUtil.verify(token, clientProperties.getPhp().getKey().getBytes(StandardCharsets.UTF_8)));
        JWT jwt = JWTUtil.parseToken(token);
        assertEquals("{\"id\":5}", jwt.getPayload("body"));
        assertEquals("company-gateway", jwt.getPayload("from"));
        assertEquals("service.example", jwt.getPayload("to"));

        Map<String, Object> unsigned = new HashMap<>();
        // A body with notSign true is sent as it is, with no signature added.
        unsigned.put("notSign", true);
        phpApi.call(unsigned);
        assertEquals("{\"notSign\":true}", lastBody);
    }

    @Test
    void asyncFeignClientRunsCallsOnThePool() throws InterruptedException {
        // asyncCall returns a future, whose get yields the 42 computed on the pool.
        assertEquals(42, asyncFeignClient.asyncCall(() -> 42).get());
        // A failing call is reported with a fixed message rather than the cause's own text.
        assertEquals("远程调用接口发生异常", failure(() -> asyncFeignClient.asyncCall(() -> {
            throw new IllegalStateException("down");
        }).get()));
        // A get that times out after 50 ms gets a message of its own.
        assertEquals("远程调用接口发生异常或超时", failure(() -> asyncFeignClient.asyncCall(() -> {
            Thread.sleep(5000);
            return 1;
        }).get(50, TimeUnit.MILLISECONDS)));

        // asyncExecute returns nothing, so a latch shows that the task ran within 5 seconds.
        CountDownLatch ran = new CountDownLatch(1);
        asyncFeignClient.asyncExecute(ran::countDown);
        assertTrue(ran.await(5, TimeUnit.SECONDS));
    }
}
