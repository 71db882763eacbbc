package com.sylator.santa;

import com.microsoft.aad.msal4j.ITokenCacheAccessAspect;
import com.microsoft.aad.msal4j.ITokenCacheAccessContext;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Keeps the MSAL token cache in a file, so tokens survive a restart. The file holds the JSON that
 * the cache serializes to; a relative name is resolved against the working directory.
 */
public class TokenCacheAspect implements ITokenCacheAccessAspect {

    private final Path file;
    /**
     * The cache as last loaded or saved; null until there is one.
     */
    private String data;

    /**
     * A missing or unreadable file leaves the cache empty.
     */
    public TokenCacheAspect(String fileName) {
        file = Paths.get(fileName);
        if (Files.exists(file)) {
            try {
                data = new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
            } catch (IOException ex) {
                Logger.getLogger(TokenCacheAspect.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

    @Override
    public void beforeCacheAccess(ITokenCacheAccessContext context) {
        if (data != null && !data.isEmpty()) {
            context.tokenCache().deserialize(data);
        }
    }

    /**
     * Writes the file only when the access changed the cache.
     */
    @Override
    public void afterCacheAccess(ITokenCacheAccessContext context) {
        if (context.hasCacheChanged()) {
            data = context.tokenCache().serialize();
            try {
                Files.write(file, data.getBytes(StandardCharsets.UTF_8));
            } catch (IOException ex) {
                Logger.getLogger(TokenCacheAspect.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }
}
