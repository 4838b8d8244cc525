// Stand-in for PersistentCookieJar's ClearableCookieJar (not served by any reachable registry): written from this app's callers.
package com.franmontiel.persistentcookiejar;

import okhttp3.CookieJar;

/**
 * Unlike the library's interface, this stub declares no clearSession() or clear().
 */
public interface ClearableCookieJar extends CookieJar {
}
