/*
 * Immutable holder pairing an access token with its validity period, both fixed at construction
 * and not validated.
 */
package kd.fi.er.business.trip.v2.plugin.alitrip.model;

/**
 * 阿里商旅访问令牌及有效期
 */
public class TokenResult {

    private final String token;

    /**
     * 有效期（毫秒）
     */
    private final long expire;

    public TokenResult(String token, long expire) {
        this.token = token;
        this.expire = expire;
    }

    public String getToken() {
        return token;
    }

    public long getExpire() {
        return expire;
    }
}
