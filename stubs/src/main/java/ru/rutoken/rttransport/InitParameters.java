// Stand-in (stubs/) for Rutoken's transport settings: the token interfaces the bridge enables.
package ru.rutoken.rttransport;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.Set;

public final class InitParameters {
    private final Set<TokenInterface> enabledTokenInterfaces;

    private InitParameters(Set<TokenInterface> enabledTokenInterfaces) {
        this.enabledTokenInterfaces = enabledTokenInterfaces;
    }

    public static final class Builder {
        private final Set<TokenInterface> enabledTokenInterfaces = EnumSet.noneOf(TokenInterface.class);

        public Builder setEnabledTokenInterfaces(TokenInterface... interfaces) {
            enabledTokenInterfaces.clear();
            enabledTokenInterfaces.addAll(Arrays.asList(interfaces));
            return this;
        }

        public InitParameters build() {
            return new InitParameters(enabledTokenInterfaces);
        }
    }
}
