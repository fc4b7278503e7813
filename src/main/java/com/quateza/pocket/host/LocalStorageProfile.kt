/*
 * Produces a slot-specific JavaScript snippet that gives each slot its own view of one shared
 * localStorage. The script replaces getItem, setItem, removeItem, clear, key and the length getter
 * on Storage.prototype. When these are called on the page's localStorage, they act only on keys
 * carrying the slot's physical prefix, while other Storage objects keep the native behaviour. The
 * script also wraps window.localStorage in a Proxy for property-style access, rewrites storage
 * events into slot-local key names, and exposes a read-only scan of slots 1 to 3 as
 * window.__pocketInspectAllSlots. Last, it defines a non-writable marker holding the session id,
 * so a repeat run for the same slot returns at once.
 */
package com.quateza.pocket.host

import org.json.JSONObject

/** Builds the script that isolates each slot's localStorage view. */
object LocalStorageProfile {
    /**
     * Returns the template with both placeholders filled; nothing is cached, so each call rebuilds
     * the string. With migrateLegacy true, the script, before patching, copies every key lacking
     * the '__pocket_profile__:' prefix into this slot's namespace. It skips keys the slot already
     * has and values that read back as null, so existing slot data always wins. Copied keys are
     * also left in place. If listing the keys throws, nothing is migrated, and an error while
     * copying one key skips only that key.
     */
    fun script(slotId: Int, migrateLegacy: Boolean): String {
        // The session id becomes the key namespace: slot 2 gives 'acc2' and the prefix
        // '__pocket_profile__:acc2:'. A page's setItem('token', v) then writes
        // '__pocket_profile__:acc2:token', and key(0) and length count only such keys. The
        // inspector scans exactly acc1 to acc3, so other slot ids are isolated but never reported.
        // For each slot, a non-empty key ending in _serverToken marks a login and is
        // base64url-decoded and split on commas; with at least 11 fields, field 0 becomes s and
        // field 10 becomes u, and the first non-empty value found wins.
        val sessionId = "acc$slotId"
        // JSONObject.quote emits a quoted, escaped JSON string, so the id lands in the script as
        // the literal "acc2". The flag is inserted as a bare true or false, so the template's if
        // test reads a boolean. Neither replacement text contains the other placeholder, so the
        // order of the two replace calls does not matter. In the filled script's inspector, a
        // non-empty lastLoginUid, topwar_app_lastLogin or app_lastLogin value also marks a login,
        // but only lastLoginUid supplies u, with its surrounding quotes stripped.
        return TEMPLATE
            .replace("__SESSION_ID_JSON__", JSONObject.quote(sessionId))
            .replace("__MIGRATE_LEGACY__", if (migrateLegacy) "true" else "false")
    }

    /**
     * The script exits without patching when the marker already equals this session, when reading
     * localStorage throws, when Storage.prototype is absent, or when no native length getter
     * exists. The Proxy redirects only property names not already present on the storage object,
     * so getItem or length still reach the patched methods; if Proxy setup fails, only method
     * calls are isolated. The capture-phase storage listener stops every raw event on this storage
     * and re-dispatches those whose key has this prefix, or is null, with the prefix stripped. The
     * WeakSet lets its own re-dispatched events pass. ${'$'} yields a literal dollar for the regex
     * anchors inside this raw string.
     */
    private val TEMPLATE: String = """
        (function () {
          var sessionId = __SESSION_ID_JSON__;
          var markerName = '__POCKET_PROFILE_SESSION__';
          if (window[markerName] === sessionId) return;

          var storage;
          try {
            storage = window.localStorage;
          } catch (error) {
            return;
          }

          if (!storage || !window.Storage || !Storage.prototype) return;

          var prototype = Storage.prototype;
          var nativeGetItem = prototype.getItem;
          var nativeSetItem = prototype.setItem;
          var nativeRemoveItem = prototype.removeItem;
          var nativeClear = prototype.clear;
          var nativeKey = prototype.key;
          var lengthDescriptor = Object.getOwnPropertyDescriptor(prototype, 'length');
          var nativeLengthGetter = lengthDescriptor && lengthDescriptor.get;
          if (typeof nativeLengthGetter !== 'function') return;

          var prefix = '__pocket_profile__:' + encodeURIComponent(sessionId) + ':';

          function isLocalStorage(target) {
            return target === storage;
          }

          function physicalKey(key) {
            return prefix + String(key);
          }

          function isProfileKey(key) {
            return typeof key === 'string' && key.indexOf(prefix) === 0;
          }

          function visibleKeys() {
            var keys = [];
            var physicalLength = nativeLengthGetter.call(storage);
            for (var index = 0; index < physicalLength; index += 1) {
              var key = nativeKey.call(storage, index);
              if (typeof key === 'string' && isProfileKey(key)) {
                keys.push(key.slice(prefix.length));
              }
            }
            return keys;
          }

          if (__MIGRATE_LEGACY__) {
            var legacyKeys = [];
            try {
              var physicalLength = nativeLengthGetter.call(storage);
              for (var index = 0; index < physicalLength; index += 1) {
                var key = nativeKey.call(storage, index);
                if (typeof key === 'string' && key.indexOf('__pocket_profile__:') !== 0) {
                  legacyKeys.push(key);
                }
              }
            } catch (error) {
              legacyKeys = [];
            }
            legacyKeys.forEach(function (key) {
              try {
                var targetKey = physicalKey(key);
                if (nativeGetItem.call(storage, targetKey) !== null) return;
                var value = nativeGetItem.call(storage, key);
                if (value === null) return;
                nativeSetItem.call(storage, targetKey, value);
              } catch (error) {}
            });
          }

          function isolatedGetItem(key) {
            if (!isLocalStorage(this)) return nativeGetItem.call(this, key);
            return nativeGetItem.call(storage, physicalKey(key));
          }
          function isolatedSetItem(key, value) {
            if (!isLocalStorage(this)) return nativeSetItem.call(this, key, value);
            return nativeSetItem.call(storage, physicalKey(key), String(value));
          }
          function isolatedRemoveItem(key) {
            if (!isLocalStorage(this)) return nativeRemoveItem.call(this, key);
            return nativeRemoveItem.call(storage, physicalKey(key));
          }
          function isolatedClear() {
            if (!isLocalStorage(this)) return nativeClear.call(this);
            visibleKeys().forEach(function (key) {
              nativeRemoveItem.call(storage, physicalKey(key));
            });
          }
          function isolatedKey(index) {
            if (!isLocalStorage(this)) return nativeKey.call(this, index);
            var numericIndex = Number(index);
            if (!Number.isFinite(numericIndex) || numericIndex < 0) return null;
            return visibleKeys()[Math.floor(numericIndex)] || null;
          }

          Object.defineProperties(prototype, {
            getItem: { configurable: true, writable: true, value: isolatedGetItem },
            setItem: { configurable: true, writable: true, value: isolatedSetItem },
            removeItem: { configurable: true, writable: true, value: isolatedRemoveItem },
            clear: { configurable: true, writable: true, value: isolatedClear },
            key: { configurable: true, writable: true, value: isolatedKey },
            length: {
              configurable: true,
              get: function () {
                if (!isLocalStorage(this)) return nativeLengthGetter.call(this);
                return visibleKeys().length;
              }
            }
          });

          // 属性式访问（localStorage.foo）也走隔离 —— Proxy 拦不住的平台自行降级为方法级隔离。
          try {
            var storageProxy = new Proxy(storage, {
              get: function (target, property) {
                if (typeof property === 'string' && !(property in target)) {
                  var value = nativeGetItem.call(target, physicalKey(property));
                  return value === null ? undefined : value;
                }
                var value = Reflect.get(target, property, target);
                return typeof value === 'function' ? value.bind(target) : value;
              },
              set: function (target, property, value) {
                if (typeof property === 'string' && !(property in target)) {
                  nativeSetItem.call(target, physicalKey(property), String(value));
                  return true;
                }
                return Reflect.set(target, property, value, target);
              },
              deleteProperty: function (target, property) {
                if (typeof property === 'string' && !(property in target)) {
                  nativeRemoveItem.call(target, physicalKey(property));
                  return true;
                }
                return Reflect.deleteProperty(target, property);
              }
            });
            Object.defineProperty(window, 'localStorage', {
              configurable: true,
              enumerable: true,
              get: function () { return storageProxy; }
            });
          } catch (error) {}

          // storage 事件翻译：把物理键名还原成本槽命名空间内的键名。
          var translatedEvents = typeof WeakSet === 'function' ? new WeakSet() : null;
          window.addEventListener('storage', function (event) {
            if (!event || event.storageArea !== storage) return;
            if (translatedEvents && translatedEvents.has(event)) return;
            var rawKey = event.key;
            if (rawKey !== null && rawKey.indexOf(prefix) !== 0) {
              event.stopImmediatePropagation();
              return;
            }
            event.stopImmediatePropagation();
            try {
              var translated = new StorageEvent('storage', {
                key: rawKey === null ? null : rawKey.slice(prefix.length),
                oldValue: event.oldValue,
                newValue: event.newValue,
                url: event.url,
                storageArea: storage
              });
              if (translatedEvents) translatedEvents.add(translated);
              window.dispatchEvent(translated);
            } catch (error) {}
          }, true);

          // 只读跨槽位存档嗅探：供宿主在不启动其余引擎的前提下识别 1..3 槽是否已有登录存档及区服/UID。
          function decodeTokenMeta(raw) {
            if (!raw || typeof raw !== 'string') return null;
            var clean = raw.trim();
            if (clean.charAt(0) === '"' && clean.charAt(clean.length - 1) === '"') {
              try { clean = JSON.parse(clean); } catch (_) {}
            }
            try {
              var norm = clean.replace(/-/g, '+').replace(/_/g, '/');
              while (norm.length % 4) norm += '=';
              var dec = atob(norm);
              var parts = dec.split(',');
              if (parts.length >= 11 && parts[10]) {
                return { s: String(parts[0] || '').trim(), u: String(parts[10] || '').trim() };
              }
            } catch (_) {}
            return null;
          }

          function inspectAllSlots() {
            var out = {};
            for (var s = 1; s <= 3; s++) {
              out[s] = { hasLogin: false, u: '', s: '' };
            }
            try {
              var len = nativeLengthGetter.call(storage);
              for (var i = 0; i < len; i++) {
                var pk = nativeKey.call(storage, i);
                if (typeof pk !== 'string') continue;
                for (var slot = 1; slot <= 3; slot++) {
                  var pfx = '__pocket_profile__:acc' + slot + ':';
                  if (pk.indexOf(pfx) === 0) {
                    var lk = pk.slice(pfx.length);
                    if (/_serverToken${'$'}/i.test(lk)) {
                      var tv = nativeGetItem.call(storage, pk);
                      if (tv) {
                        out[slot].hasLogin = true;
                        var meta = decodeTokenMeta(tv);
                        if (meta) {
                          if (meta.u && !out[slot].u) out[slot].u = meta.u;
                          if (meta.s && !out[slot].s) out[slot].s = meta.s;
                        }
                      }
                    } else if (lk === 'lastLoginUid' || lk === 'topwar_app_lastLogin' || lk === 'app_lastLogin') {
                      var uv = nativeGetItem.call(storage, pk);
                      if (uv) {
                        out[slot].hasLogin = true;
                        if (lk === 'lastLoginUid' && !out[slot].u) {
                          var cu = String(uv).replace(/^"|"${'$'}/g, '').trim();
                          if (cu) out[slot].u = cu;
                        }
                      }
                    }
                  }
                }
              }
            } catch (_) {}
            return out;
          }

          try {
            Object.defineProperty(window, '__pocketInspectAllSlots', {
              configurable: true,
              enumerable: false,
              writable: false,
              value: inspectAllSlots
            });
          } catch (error) {}

          Object.defineProperty(window, markerName, {
            configurable: false,
            enumerable: false,
            writable: false,
            value: sessionId
          });
        })();
    """.trimIndent() + "\n"
}
