package com.adventnet.iam.security;

import com.adventnet.db.api.RelationalAPI;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Base64;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

/**
 * Stand-in for the sign-in service (sign-in itself is not rebuilt). The login name comes from an
 * HTTP Basic header and is looked up in AaaLogin; there is no password store. The user id is held
 * for the request's thread (and in the session as "userID"). Tests and tries call setCurrentUser.
 */
public class SignInFilter implements Filter {

    private static final ThreadLocal<Long> CURRENT_USER = new ThreadLocal<>();

    public static void setCurrentUser(Long userId) {
        if (userId == null) {
            CURRENT_USER.remove();
        } else {
            CURRENT_USER.set(userId);
        }
    }

    public static Long getCurrentUser() {
        return CURRENT_USER.get();
    }

    public static Long findUserId(String loginName) throws SQLException {
        RelationalAPI api = RelationalAPI.getInstance();
        Connection con = api.getConnection();
        try (PreparedStatement ps = con.prepareStatement("SELECT USER_ID FROM AaaLogin WHERE LOWER(NAME)=LOWER(?)")) {
            ps.setString(1, loginName);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getLong(1) : null;
            }
        } finally {
            api.release(con);
        }
    }

    public void init(FilterConfig config) {
    }

    public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, ServletException {
        HttpServletRequest request = (HttpServletRequest) req;
        String header = request.getHeader("Authorization");
        Long userId = null;
        if (header != null && header.regionMatches(true, 0, "Basic ", 0, 6)) {
            String credentials = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
            int colon = credentials.indexOf(':');
            try {
                userId = findUserId(colon < 0 ? credentials : credentials.substring(0, colon));
            } catch (SQLException e) {
                throw new ServletException(e);
            }
        }
        setCurrentUser(userId);
        if (userId != null) {
            request.getSession().setAttribute("userID", userId);
        }
        try {
            chain.doFilter(req, res);
        } finally {
            setCurrentUser(null);
        }
    }

    public void destroy() {
    }
}
