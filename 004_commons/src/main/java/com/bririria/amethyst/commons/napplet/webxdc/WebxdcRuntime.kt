/*
 * Builds the script that installs a page's `webxdc` object: a fixed JavaScript body, prefixed with
 * declarations of the values it reads. In the page, updates live in an array loaded from an
 * IndexedDB store keyed by serial. Calls made before that load ends are queued and run in order
 * once it finishes or fails. A write takes the next serial inside its transaction, then posts on a
 * BroadcastChannel so other documents of the same origin read the serials past their own last one.
 * Without IndexedDB, updates stay in memory for that document only.
 */
package com.bririria.amethyst.commons.napplet.webxdc

import kotlinx.serialization.json.JsonPrimitive

/**
 * The `webxdc` object an app calls, injected into its page.
 *
 * - Updates are kept in the page's IndexedDB and shared between the app's documents.
 * - `sendToChat` is not available yet and rejects.
 * - Realtime peers need a transport this host does not have: the channel is local and alone.
 */
object WebxdcRuntime {
    /** The largest update payload, in bytes, an app may send. */
    const val MAX_UPDATE_BYTES = 128_000

    // The runtime's body; SELF_ADDR, SELF_NAME, IS_SENDER and MAX are declared by [script].
    private val BODY = """
if (window.webxdc) return;
var updates = [], loaded = false, waiting = [], listener = null, db = null, channel = null;
function last() { return updates.length ? updates[updates.length - 1].serial : 0; }
function bySerial(a, b) { return a.serial - b.serial; }
function ready() { loaded = true; var w = waiting; waiting = []; w.forEach(function (f) { try { f(); } catch (e) { console.error(e); } }); }
function whenLoaded(f) { if (loaded) f(); else waiting.push(f); }
function tell(fresh) {
  var max = fresh.length ? fresh[fresh.length - 1].serial : last();
  fresh.forEach(function (u) { if (listener) { try { listener(view(u, max)); } catch (e) { console.error(e); } } });
}
// Another document of this app (the note's run and a window share one origin) may have added
// updates: read whatever is past ours, in order.
var syncing = false, again = false;
function sync() {
  if (!db) return;
  if (syncing) { again = true; return; }
  syncing = true;
  function done() { syncing = false; if (again) { again = false; sync(); } }
  try {
    var r = db.transaction('updates', 'readonly').objectStore('updates').getAll(IDBKeyRange.lowerBound(last(), true));
    r.onsuccess = function () {
      var fresh = (r.result || []).sort(bySerial).filter(function (u) { return u.serial > last(); });
      fresh.forEach(function (u) { updates.push(u); });
      tell(fresh);
      done();
    };
    r.onerror = done;
  } catch (e) { done(); }
}
try {
  var req = indexedDB.open('__amethyst_webxdc__', 1);
  req.onupgradeneeded = function () { req.result.createObjectStore('updates', { keyPath: 'serial' }); };
  req.onsuccess = function () {
    db = req.result;
    var all = db.transaction('updates', 'readonly').objectStore('updates').getAll();
    all.onsuccess = function () { updates = (all.result || []).sort(bySerial); ready(); };
    all.onerror = ready;
    if (typeof BroadcastChannel === 'function') { channel = new BroadcastChannel('__amethyst_webxdc__'); channel.onmessage = sync; }
  };
  req.onerror = ready;
} catch (e) { ready(); }
// The serial is taken inside the write: two documents of one app never take the same one.
function append(u) {
  if (!db) { u.serial = last() + 1; updates.push(u); tell([u]); return; }
  try {
    var tx = db.transaction('updates', 'readwrite'), store = tx.objectStore('updates');
    var top = store.openCursor(null, 'prev');
    top.onsuccess = function () { u.serial = (top.result ? top.result.key : 0) + 1; store.add(u); };
    tx.oncomplete = function () { sync(); if (channel) channel.postMessage(1); };
    tx.onerror = function () { console.warn('webxdc: update not saved', tx.error); };
  } catch (e) { console.warn('webxdc: update not saved', e); }
}
function view(u, max) { var o = { max_serial: max }; for (var k in u) o[k] = u[k]; return o; }
function lonelyChannel() {
  var listeners = [];
  return {
    setListener: function (cb) { listeners = cb ? [cb] : []; },
    send: function (data) { if (!(data instanceof Uint8Array)) throw new Error('send takes a Uint8Array'); },
    leave: function () { listeners = []; }
  };
}
window.webxdc = {
  selfAddr: SELF_ADDR,
  selfName: SELF_NAME,
  isAppSender: IS_SENDER,
  isBroadcast: false,
  sendUpdateInterval: 1000,
  sendUpdateMaxSize: MAX,
  sendUpdate: function (update, descr) {
    var json = JSON.stringify(update && update.payload === undefined ? null : update.payload);
    if (json === undefined) json = 'null';
    if (new TextEncoder().encode(json).length > MAX) { console.warn('webxdc: update larger than sendUpdateMaxSize dropped'); return; }
    var u = { payload: JSON.parse(json) };
    ['info', 'document', 'summary', 'href'].forEach(function (k) { if (update && update[k] != null) u[k] = String(update[k]); });
    whenLoaded(function () { append(u); });
  },
  setUpdateListener: function (cb, serial) {
    listener = cb;
    var from = serial || 0;
    return new Promise(function (resolve) {
      whenLoaded(function () {
        var max = last();
        updates.forEach(function (u) { if (u.serial > from && listener) { try { listener(view(u, max)); } catch (e) { console.error(e); } } });
        resolve();
      });
    });
  },
  getAllUpdates: function () {
    return new Promise(function (resolve) { whenLoaded(function () { var max = last(); resolve(updates.map(function (u) { return view(u, max); })); }); });
  },
  sendToChat: function () { return Promise.reject(new Error('sendToChat is not available yet')); },
  importFiles: function (filter) {
    filter = filter || {};
    return new Promise(function (resolve) {
      var input = document.createElement('input');
      input.type = 'file';
      var accept = [].concat(filter.mimeTypes || [], filter.extensions || []);
      if (accept.length) input.accept = accept.join(',');
      if (filter.multiple) input.multiple = true;
      input.style.display = 'none';
      input.addEventListener('change', function () { resolve(Array.prototype.slice.call(input.files || [])); input.remove(); });
      input.addEventListener('cancel', function () { resolve([]); input.remove(); });
      (document.body || document.documentElement).appendChild(input);
      input.click();
    });
  },
  // Realtime peers need a transport this host doesn't have yet: a channel that reaches no one.
  joinRealtimeChannel: function () { return lonelyChannel(); }
};
""".trimIndent()

    /**
     * Returns one self-contained expression for injection. Injecting it twice into a page installs
     * the object once, because the body returns early when `window.webxdc` already exists.
     */
    fun script(
        selfAddr: String,
        selfName: String,
        isAppSender: Boolean,
    ): String {
        // Builds one `var` statement of comma-separated declarations, ending in a semicolon. For
        // example, selfAddr "abc", selfName "Ann" and isAppSender true give `var
        // SELF_ADDR="abc",SELF_NAME="Ann",IS_SENDER=true,MAX=128000;`. These names must match the
        // ones the body reads.
        val inputs =
            buildString {
                // JsonPrimitive prints the string as a quoted, escaped JSON literal. A quote or
                // backslash in the address therefore stays inside the string instead of ending it.
                append("var SELF_ADDR=").append(JsonPrimitive(selfAddr)).append(',')
                // The same quoting applies to the name, which is given to the app as `selfName`.
                append("SELF_NAME=").append(JsonPrimitive(selfName)).append(',')
                // A Kotlin Boolean appends as `true` or `false`, which are also JavaScript
                // literals, so it needs no quoting.
                append("IS_SENDER=").append(isAppSender).append(',')
                // MAX is both the advertised `sendUpdateMaxSize` and the limit `sendUpdate`
                // enforces. The payload is serialized to JSON and measured in UTF-8 bytes with
                // TextEncoder. A 128,001-byte payload is dropped with a console warning, while one
                // of exactly 128,000 bytes is kept.
                append("MAX=").append(MAX_UPDATE_BYTES).append(';')
            }
        // Wrapped in a function so the early return and the variables stay out of the page's scope.
        return "(function(){$inputs$BODY})();"
    }
}
