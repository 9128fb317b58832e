/*
 * Runs RestFilter directly on mock requests, with a chain that records the MDC sessionId and the
 * thread's UserMsg while the request is inside the filter. A missing sessionId header must give a
 * generated UUID, and a present one is used as it is. Only a userinfo_ header with a numeric id
 * gives a user, whose headers map includes user-info itself.
 */
package com.company.util.filter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.company.api.base.UserMsg;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.slf4j.MDC;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

class RestFilterTest {

    private final List<String> sessions = new ArrayList<>();
    private final List<UserMsg> users = new ArrayList<>();

    /**
     * A null sessionId sends no header at all, so the filter must supply its own id; user-info is
     * always sent.
     */
    private void send(String sessionId, String userInfo) throws Exception {
        MockHttpServletRequest request = new MockHttpServletRequest("GET", "/any");
        if (sessionId != null) {
            request.addHeader("sessionId", sessionId);
        }
        request.addHeader("user-info", userInfo);
        new RestFilter().doFilter(request, new MockHttpServletResponse(), (req, res) -> {
            sessions.add(MDC.get("sessionId"));
            users.add(UserMsg.current());
        });
    }

    @Test
    void tracesTheSessionAndTheUser() throws Exception {
        send(null, "guest_7_13800000000");
        send("s-1", "userinfo_x_13800000000");
        send("s-2", "userinfo_7_13800000000");

        // fromString throws unless the generated id parses as a UUID, which makes it the assertion
        // for the first request.
        UUID.fromString(sessions.get(0));
        assertEquals("s-1", sessions.get(1));
        assertEquals("s-2", sessions.get(2));
        // An unknown prefix and a non-numeric id set no user, and the request still goes on.
        assertNull(users.get(0));
        assertNull(users.get(1));
        UserMsg user = users.get(2);
        assertEquals(7L, user.getUserId());
        assertEquals("13800000000", user.getMobile());
        assertEquals("userinfo_7_13800000000", user.getHeaders().get("user-info"));
        // Once the filter has returned, the MDC entry must be gone from this thread.
        assertNull(MDC.get("sessionId"));
    }
}
