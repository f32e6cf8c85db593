/*
 * Identity provider service that returns fixed strings for the JWKS endpoint, the token endpoint
 * and the issuer, all under one realm base, in place of values taken from configuration.
 */
package io.confluent.rbacapi.box;

import io.confluent.kafka.server.plugins.auth.token.IdentityProviderService;

public class IdentityProviderServiceAdaptor extends IdentityProviderService {
    private final String keycloak = "http://localhost:8080/realms/cp";

    @Override
    public String getJwksEndpoint() {
        return "http://localhost:8080/realms/cp/protocol/openid-connect/certs";
    }

    @Override
    public String getTokenEndpoint() {
        return "http://localhost:8080/realms/cp/protocol/openid-connect/token";
    }

    @Override
    public String getIssuer() {
        return "http://localhost:8080/realms/cp";
    }
}
