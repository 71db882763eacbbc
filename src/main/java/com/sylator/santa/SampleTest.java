/*
 * Command-line sample that gets an OAuth 2.0 access token with MSAL for Java, using an
 * application's client ID and secret against a fixed authority, and prints it. acquireToken builds
 * a confidential client that carries a token cache aspect. It first asks that cache for a token
 * silently. If MSAL reports a failure, it requests a new token with the client-credentials grant.
 * The constants are static fields read directly by these methods.
 */
package com.sylator.santa;

import com.microsoft.aad.msal4j.ClientCredentialFactory;
import com.microsoft.aad.msal4j.ClientCredentialParameters;
import com.microsoft.aad.msal4j.ConfidentialClientApplication;
import com.microsoft.aad.msal4j.IAuthenticationResult;
import com.microsoft.aad.msal4j.IClientCredential;
import com.microsoft.aad.msal4j.MsalException;
import com.microsoft.aad.msal4j.SilentParameters;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Collections;
import java.util.Properties;
import java.util.Set;

/**
 * Simple sample demonstrating how to get an access token
 */
public class SampleTest {

    static String URISTRING = "https://erp-dev.example/data/";
    static String ACTIVEDIRECTORYRESOURCE = "https://erp-dev.example";
    static String ACTIVEDIRECTORYTENANT = "https://login.microsoftonline.com/tenant.example";
    static String ACTIVEDIRECTORYCLIENTAPPID = "YOUR_CLIENT_APP_ID";
    static String ACTIVEDIRECTORYCLIENTAPPSECRET = "YOUR_CLIENT_APP_SECRET";
    static String BASEURL="https://erp-dev.example/api/services/";
    
    /**
     * The silent request and the client-credential request share this one scope set, so both ask
     * for the same scope.
     */
    private static final Set<String> SCOPE = Collections.singleton("");
    /**
     * Entry point
     */
    public static void main(String[] args) throws Exception {
        /*
            Demonstrates how to get access token using OAuth 2.0
         */
        IAuthenticationResult result;
        result = acquireToken();
        System.out.println("Access token: " + result.accessToken());
        
    }
    /**
     * Loads Application.properties from the file-system path of the context class loader's
     * resource root; it throws FileNotFoundException when the file is not there.
     */
    private Properties AppProp() throws FileNotFoundException, IOException {
        Properties properties = new Properties();
        properties.load(new FileInputStream(Thread.currentThread().getContextClassLoader().getResource("").getPath() + "Application.properties"));
        return properties;
    }

    /**
     * The cache aspect is registered on the client, so a token cached by an earlier run can be
     * returned without contacting the authority.
     */
    private static IAuthenticationResult acquireToken() throws Exception {
        // Load token cache from file and initialize token cache aspect.
        TokenCacheAspect tokenCacheAspect = new TokenCacheAspect("cache.json");

        IClientCredential credential = ClientCredentialFactory.createFromSecret(ACTIVEDIRECTORYCLIENTAPPSECRET);
        ConfidentialClientApplication cca
                = ConfidentialClientApplication
                .builder(ACTIVEDIRECTORYCLIENTAPPID, credential)
                .authority(ACTIVEDIRECTORYTENANT)
                .setTokenCacheAccessAspect(tokenCacheAspect)
                .build();

        IAuthenticationResult result;
        try {
            SilentParameters silentParameters =
                    SilentParameters.builder(SCOPE).build();
            // try to acquire token silently from the token cache
            result = cca.acquireTokenSilently(silentParameters).join();
        } catch (Exception ex) {
            // join() wraps a failed future in a CompletionException, so the MSAL error appears as
            // its cause. A silent request that finds no usable cached token fails this way and
            // leads to a new request; any other failure is rethrown.
            if (ex.getCause() instanceof MsalException) {

                ClientCredentialParameters parameters =
                        ClientCredentialParameters
                                .builder(SCOPE)
                                .build();

                // Fall back to acquiring a new token with the client credentials
                result = cca.acquireToken(parameters).join();
            } else {
                throw ex;
            }
        }
        return result;
    }

}
