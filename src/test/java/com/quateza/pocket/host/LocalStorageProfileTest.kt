package com.quateza.pocket.host

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.mozilla.javascript.Context
import org.mozilla.javascript.Scriptable
import java.util.Base64

/** Runs LocalStorageProfile.script in Rhino, each page a window over one shared storage. */
class LocalStorageProfileTest {
    private val cx: Context = Context.enter().apply { languageVersion = Context.VERSION_ES6 }
    private val data = cx.evaluateString(cx.initStandardObjects(), "({keys: [], values: {}})", "data", 1, null)

    @After
    fun exit() = Context.exit()

    private fun eval(scope: Scriptable, js: String): Any? =
        Context.jsToJava(cx.evaluateString(scope, js, "test", 1, null), Any::class.java)

    private fun page(slot: Int? = null, migrate: Boolean = false): Scriptable {
        val window = cx.initStandardObjects()
        window.put("window", window, window)
        window.put("__data", window, data)
        eval(window, STORAGE)
        if (slot != null) eval(window, LocalStorageProfile.script(slot, migrate))
        return window
    }

    private fun rawKeys(): String = eval(page(), "__data.keys.join('|')").toString()

    @Test
    fun slotSeesAndChangesOnlyItsOwnNamespace() {
        val raw = page()
        eval(raw, "localStorage.setItem('a', 'raw'); localStorage.setItem('__pocket_profile__:acc1:a', 'one')")
        val two = page(2)
        assertEquals("null", eval(two, "String(localStorage.getItem('a'))"))
        eval(two, "localStorage.setItem('a', 'two'); localStorage.b = 'prop'")
        assertEquals("two|prop|2|a", eval(two, "[localStorage.getItem('a'), localStorage.b, localStorage.length, localStorage.key(0)].join('|')"))
        assertEquals("two", eval(raw, "localStorage.getItem('__pocket_profile__:acc2:a')"))
        eval(two, "localStorage.clear()")
        assertEquals("0|undefined", eval(two, "localStorage.length + '|' + localStorage.b"))
        assertEquals("a|__pocket_profile__:acc1:a", rawKeys())
    }

    @Test
    fun slotOneMigratesOnlyUnprefixedKeys() {
        eval(page(), """
            localStorage.setItem('token', 'legacy');
            localStorage.setItem('x', 'old');
            localStorage.setItem('__pocket_profile__:acc1:x', 'kept');
            localStorage.setItem('__pocket_profile__:acc2:topwar_serverToken', 'T2');
        """)
        val one = page(1, migrate = true)
        assertEquals("legacy|kept", eval(one, "localStorage.getItem('token') + '|' + localStorage.getItem('x')"))
        assertEquals(
            "token|x|__pocket_profile__:acc1:x|__pocket_profile__:acc2:topwar_serverToken|__pocket_profile__:acc1:token",
            rawKeys()
        )
        assertEquals("false", eval(one, "String(__pocketInspectAllSlots()[1].hasLogin)"))
    }

    @Test
    fun inspectAllSlotsDecodesTokenAndLastLoginUid() {
        val token = Base64.getEncoder().encodeToString("S7,a,b,c,d,e,f,g,h,i,U123".toByteArray())
        eval(page(), """
            localStorage.setItem('__pocket_profile__:acc2:topwar_serverToken', '"$token"');
            localStorage.setItem('__pocket_profile__:acc3:lastLoginUid', '"U999"');
        """)
        val found = eval(page(1), "JSON.stringify(__pocketInspectAllSlots())")
        assertEquals(
            """{"1":{"hasLogin":false,"u":"","s":""},"2":{"hasLogin":true,"u":"U123","s":"S7"},""" +
                """"3":{"hasLogin":true,"u":"U999","s":""}}""",
            found
        )
    }

    private companion object {
        /** A minimal Storage whose data every page shares, as pages of one origin do. */
        const val STORAGE = """
            function Storage() {}
            Storage.prototype.getItem = function (k) {
              k = String(k); return __data.keys.indexOf(k) < 0 ? null : __data.values[k];
            };
            Storage.prototype.setItem = function (k, v) {
              k = String(k); if (__data.keys.indexOf(k) < 0) __data.keys.push(k); __data.values[k] = String(v);
            };
            Storage.prototype.removeItem = function (k) {
              var i = __data.keys.indexOf(String(k));
              if (i >= 0) { __data.keys.splice(i, 1); delete __data.values[String(k)]; }
            };
            Storage.prototype.clear = function () { __data.keys.length = 0; __data.values = {}; };
            Storage.prototype.key = function (i) { return i < __data.keys.length ? __data.keys[i] : null; };
            Object.defineProperty(Storage.prototype, 'length', {
              configurable: true, get: function () { return __data.keys.length; }
            });
            window.Storage = Storage;
            window.localStorage = new Storage();
            window.addEventListener = function () {};
            window.atob = function (s) {
              return String(new java.lang.String(java.util.Base64.getDecoder().decode(s)));
            };
        """
    }
}
