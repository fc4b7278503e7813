/*
 * Hosts one slot's WebView and connects it to the page runtime and a popup overlay. init
 * configures settings, registers the runtime bridge, adds the per-document localStorage script and
 * installs the chrome and web clients; loadEntry then starts navigation. Each business-origin page
 * finish installs the runtime and schedules delayed probeUserSummary calls, whose JSON result
 * feeds onSlotIdentity and onPhysicalSlotsScanned. A window.open from the page builds a popup
 * WebView inside an overlay on popupRoot, and the popup relays opener messages and invoice orders
 * back into the main page as MessageEvents. All async paths share mainHandler and the destroyed
 * flag, so destroy must be the last call.
 */
package com.quateza.pocket.host

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.util.TypedValue
import android.view.Gravity
import android.view.ViewGroup
import android.webkit.ConsoleMessage
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.LinearLayout
import android.widget.TextView
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import org.json.JSONObject
import org.json.JSONTokener

/**
 * 单个槽位的 WebView 宿主：配置 WebView、注入运行时脚本、
 * 处理 OAuth/账单 popup，并回报槽位身份。
 */
class WebViewHost(
    context: Context,
    val engineId: Int,
    private val onFirstBusinessPage: (() -> Unit)? = null,
) {

    /**
     * BUSINESS_ORIGIN has three jobs: it is the origin allowlist for document-start scripts, the
     * prefix check in onPageFinished, and the origin field of every synthetic MessageEvent
     * dispatched into the main page.
     */
    companion object {
        /** 业务主域 */
        const val BUSINESS_ORIGIN = "https://warh5.rivergame.net"
    }

    /** 底层 WebView；调用侧通过 pause/resume/destroy 管理生命周期 */
    val view: WebView = WebView(context)

    /**
     * Exposed to page JavaScript as AndroidRuntimeBridge. Its onSlotIdentity hook is replaced in
     * init so that its reports go through mainHandler.
     */
    private val bridge = RuntimeBridge(context, engineId)
    /**
     * This prefix tags every log line with the slot, e.g. engineId 2 gives "[acc=2] ".
     */
    private val acc = "[acc=$engineId] "
    /**
     * Methods of a JavascriptInterface run off the main thread, so bridge callbacks and
     * evaluateJavascript calls are posted here. Delayed probes and popup reload timers are queued
     * here too, which lets destroy drop all of them with removeCallbacksAndMessages(null).
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    private var injected = false
    /**
     * This is non-null only when document-start injection is unsupported. onPageStarted treats it
     * as the switch for the fallback injection.
     */
    private var shimScript: String? = null
    /**
     * This makes onFirstBusinessPage fire at most once per host. loadEntry does not reset it, so a
     * later entry load will not fire it again.
     */
    private var firstBusinessPageDone = false

    /** 主入口页面已加载完成（onPageFinished 触发后为 true）。 */
    var entryLoadFinished: Boolean = false
        /**
         * Set true on every main-view onPageFinished, including non-business URLs, and reset to
         * false only by loadEntry.
         */
        private set

    /** destroy 后异步回调的生命周期栅栏。 */
    private var destroyed: Boolean = false

    /** 槽位身份回报：(slot, uid, server, name, level)。 */
    var onSlotIdentity: ((slot: Int, uid: String, server: String, name: String, level: Int) -> Unit)? = null

    /** 诊断文本回调。 */
    var onDiagnostics: ((String) -> Unit)? = null

    /** WebView 渲染进程崩溃时回调，参数为 engineId。 */
    var onRendererGone: ((Int) -> Unit)? = null

    /** 主框架加载失败时回调：(engineId, 原因)。 */
    var onMainFrameError: ((Int, String) -> Unit)? = null

    /**
     * The main view and every popup share these settings. Multiple-window support together with
     * automatic window opening makes window.open reach onCreateWindow instead of navigating in
     * place.
     */
    private fun applySettings(target: WebView) {
        target.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = false
            javaScriptCanOpenWindowsAutomatically = true
            setSupportMultipleWindows(true)
            // 手游 H5 不需要从 WebView 直接读取任意 file/content。
            allowFileAccess = false
            allowContentAccess = false
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            @Suppress("DEPRECATION")
            allowFileAccessFromFileURLs = false
            @Suppress("DEPRECATION")
            allowUniversalAccessFromFileURLs = false
        }
        // CookieManager is a process-wide singleton, so accepting cookies applies to every WebView
        // in the process. Third-party cookies are refused per WebView.
        CookieManager.getInstance().setAcceptCookie(true)
        CookieManager.getInstance().setAcceptThirdPartyCookies(target, false)
        // Cookie 是登录态，主动关闭 WebView 远程调试。
        WebView.setWebContentsDebuggingEnabled(false)
    }

    /**
     * 真实 WebView 版本，用于诊断日志。
     * API 26+ 通过 [WebView.getCurrentWebViewPackage] 获取，低版本无法查询。
     */
    fun webViewVersion(): String {
        // Returning early keeps getCurrentWebViewPackage, an API 26 method, from being called on
        // older systems.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return "system (API<26 无法查询)"
        return try {
            val pkg = WebView.getCurrentWebViewPackage()
            // A null package means no WebView provider could be resolved; the result is a readable
            // string rather than an exception.
            if (pkg != null) "${pkg.packageName} ${pkg.versionName}" else "provider null（WebView 可能缺失）"
        } catch (t: Throwable) { "查询失败: ${t.javaClass.simpleName}" }
    }

    init {
        // Settings are applied before the interface, the scripts and the clients are attached, so
        // the first load already runs with them.
        applySettings(view)
        view.setBackgroundColor(Color.BLACK)
        // The bridge reports only slot, uid and server, so name and level are sent as "" and 0. A
        // full probeUserSummary follows right away to fill them in.
        bridge.onSlotIdentity = { slot, uid, srv ->
            mainHandler.post {
                // destroy 之后到达的身份回报直接丢弃。
                if (!destroyed) {
                    onSlotIdentity?.invoke(slot, uid, srv, "", 0)
                    probeUserSummary()
                }
            }
        }
        // The name "AndroidRuntimeBridge" must match the removeJavascriptInterface call in
        // destroy.
        view.addJavascriptInterface(bridge, "AndroidRuntimeBridge")

        HostLog.webview(acc + " WebView: ${webViewVersion()}")

        // 在业务域每个 document 开头注入 localStorage 隔离脚本。
        val docScript = LocalStorageProfile.script(engineId, engineId == 1)
        // A document-start script runs before the page's own scripts, and only in frames whose
        // origin matches BUSINESS_ORIGIN. The second argument to LocalStorageProfile.script is
        // true only for engineId 1.
        if (WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
            WebViewCompat.addDocumentStartJavaScript(view, docScript, setOf(BUSINESS_ORIGIN))
        } else {
            // 不支持 document-start 时退化为在 onPageStarted 里 evaluateJavascript，
            // 隔离可能有竞态；记一笔诊断。
            shimScript = docScript
            // In this branch no document-start script is registered; isolation depends on
            // onPageStarted running shimScript.
            HostLog.webview(acc + "document-start 注入不支持，退化为 onPageStarted（隔离可能有竞态）")
        }

        view.webChromeClient = object : WebChromeClient() {
            override fun onConsoleMessage(m: ConsoleMessage): Boolean {
                // 把页面 console 输出转到宿主日志。
                HostLog.webview(acc + " [page] ${m.message()} (${m.sourceId()}:${m.lineNumber()})")
                // Returning true marks the console message as handled after it has been logged.
                return true
            }

            // 页面 window.open 时创建 popup WebView，叠加到 popupRoot 上。
            override fun onCreateWindow(
                view: WebView, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message
            ): Boolean {
                // 未设置 popupRoot 时拒绝打开新窗口。
                val root = popupRoot ?: return false
                // A fresh WebView is built for each window.open and gets the same settings as the
                // main view. Only the newest popup is kept in popupWebView.
                val popup = WebView(view.context)
                applySettings(popup)
                dismissPopup()
                popupWebView = popup
                val mainView = this@WebViewHost.view
                // The origins that get the opener stub below, and the only ones whose popup page may
                // post opener messages.
                val openerOrigins = setOf(BUSINESS_ORIGIN, "https://graph.qq.com", "https://connect.qq.com")
                // ── popup → 主 WebView 的消息桥 ──
                popup.addJavascriptInterface(object {
                    // One timer per popup: a later message moves it, and it closes only this popup.
                    private val reloadAfterOpenerMessage = Runnable {
                        if (popupWebView === popup) dismissPopup()
                        HostLog.webview(acc + " oauth done -> reload game for clean render")
                        mainView.reload()
                    }

                    @JavascriptInterface
                    fun postOpenerMessage(raw: String) {
                        // 转义反斜杠、单引号和换行后拼成 JS 单引号字符串字面量，再作为 MessageEvent 派发到主页面
                        val safe = raw
                            .replace("\\", "\\\\")
                            .replace("'", "\\'")
                            .replace("\n", "\\n")
                        // Example: raw {"t":"it's"} becomes {"t":"it\'s"} inside the single-quoted
                        // literal, so JSON.parse receives the original text and the main page gets
                        // it as event.data.
                        mainHandler.post {
                            // The popup's page is read on the main thread; off the opener origins
                            // the message is dropped and nothing is reloaded.
                            val currentUri = runCatching { Uri.parse(popup.url ?: "") }.getOrNull()
                            if ("${currentUri?.scheme}://${currentUri?.authority}" !in openerOrigins) return@post
                            val js = "try{window.dispatchEvent(new MessageEvent('message',{data:JSON.parse('" +
                                safe + "'),origin:'$BUSINESS_ORIGIN'}))}catch(e){}"
                            mainView.evaluateJavascript(js, null)
                            // 5 秒后关闭 popup 并重载主页面：n 条消息只在最后一条 5000 ms 后重载一次。
                            mainHandler.removeCallbacks(reloadAfterOpenerMessage)
                            mainHandler.postDelayed(reloadAfterOpenerMessage, 5000)
                        }
                    }

                    // ── VIP 订单同步桥 ──
                    // 由 invoice 页注入的同步条调用，raw 为 {uid, profile, orders}；
                    // 包装成 POCKET_VIP_ORDERS_IMPORT 消息转发给主 WebView。
                    @JavascriptInterface
                    fun syncInvoiceOrders(raw: String) {
                        // Reading popupWebView.url and calling evaluateJavascript both have to
                        // happen on the main thread, hence the post.
                        mainHandler.post {
                            // destroy 之后不再注入。
                            if (destroyed) return@post
                            // The popup's URL is checked again at the moment of the call, so
                            // orders are accepted only while it shows an invoice page. With no
                            // popup, the empty string gives a Uri with no invoice host and the
                            // sync is dropped.
                            val currentUri = runCatching { Uri.parse(popupWebView?.url ?: "") }.getOrNull()
                            if (!isInvoiceUri(currentUri)) return@post
                            try {
                                val info = JSONObject(raw)
                                // If orders is missing or empty, nothing is dispatched and no
                                // receipt appears in the popup.
                                val orders = info.optJSONArray("orders") ?: return@post
                                if (orders.length() <= 0) return@post
                                val profile = info.optJSONObject("profile") ?: JSONObject()
                                val payload = JSONObject().apply {
                                    put("type", "POCKET_VIP_ORDERS_IMPORT")
                                    // The uid comes from profile.uid first, then top-level uid,
                                    // then "". Example: profile {} with uid "123" yields "123".
                                    put("uid", profile.optString("uid", info.optString("uid", "")))
                                    put("profile", profile)
                                    put("orders", orders)
                                }
                                val jsonStr = payload.toString()
                                // 用 JSONObject.quote 输出 JS 字符串字面量（自带转义）
                                val safeStr = JSONObject.quote(jsonStr)
                                HostLog.webview(acc + " invoice synced orders=" + orders.length())
                                val js = "try{window.dispatchEvent(new MessageEvent('message',{data:JSON.parse(" +
                                    safeStr + "),origin:'$BUSINESS_ORIGIN'}))}catch(e){}"
                                mainView.evaluateJavascript(js, null)
                                // 在 popup 内更新按钮文字作为成功回执。
                                popupWebView?.evaluateJavascript(
                                    "(function(){var b=document.getElementById('__pk_sync_btn');if(b){b.textContent='✅ 已同步 " +
                                        orders.length() + " 笔！点右上关闭回军级查看';b.style.background='#059669';}})();",
                                    null
                                )
                            } catch (t: Throwable) {
                                // 解析失败只记录异常类型。
                                HostLog.webview(acc + " invoice sync error: " + t.javaClass.simpleName)
                            }
                        }
                    }
                }, "AndroidPopupBridge")
                // document-start 注入：在页面脚本执行前把 window.opener 替换为桩，
                // 其 postMessage 经 AndroidPopupBridge 回传。
                if (WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
                    // 非对象参数先转为字符串，再序列化交给桥。
                    val popupOpenerScript = """
                        try {
                            window.opener = {
                                postMessage: function(d) {
                                    AndroidPopupBridge.postOpenerMessage(JSON.stringify(d === null ? null
                                        : (typeof d === 'object' ? d : String(d))));
                                }
                            };
                        } catch (e) {}
                    """.trimIndent()
                    // The opener stub is installed only for the business origin and the two login
                    // origins. Without document-start support no stub exists, and opener messages
                    // never reach postOpenerMessage.
                    WebViewCompat.addDocumentStartJavaScript(
                        popup,
                        popupOpenerScript,
                        openerOrigins
                    )
                }
                // The popup uses the same allowlist as the main view. Blocked https links go to an
                // external ACTION_VIEW, and FLAG_ACTIVITY_NEW_TASK lets startActivity work from a
                // non-Activity context.
                popup.webViewClient = object : WebViewClient() {
                    override fun shouldOverrideUrlLoading(v: WebView, url: String): Boolean {
                        val uri = runCatching { Uri.parse(url) }.getOrNull()
                        val allowed = isAllowedUri(uri)
                        if (!allowed) {
                            HostLog.webview(acc + " popup external/blocked: " + url)
                            // 不在白名单的 https 链接交给系统打开。
                            if (uri?.scheme == "https") {
                                try {
                                    v.context.startActivity(Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                                } catch (t: Throwable) { /* 无应用可处理就静默吞掉 */ }
                            }
                        }
                        // Returning true cancels the load inside the popup. Allowed URLs return
                        // false, so the WebView loads them itself.
                        return !allowed
                    }
                    override fun onPageFinished(v: WebView, url: String) {
                        // invoice 页加载完成后注入账单同步条。
                        val uri = runCatching { Uri.parse(url) }.getOrNull()
                        // The bar script runs after every finished invoice page. Its install flag
                        // turns repeat runs into a refresh of the bar.
                        if (isInvoiceUri(uri)) {
                            v.evaluateJavascript(buildAndroidInvoiceBridgeScript(), null)
                        }
                    }
                }
                popup.webChromeClient = object : WebChromeClient() {
                    // This handles a page-side window.close() and tears down the overlay exactly
                    // as the ✕ button does.
                    override fun onCloseWindow(w: WebView) { dismissPopup() }
                    override fun onConsoleMessage(m: ConsoleMessage): Boolean {
                        HostLog.webview(acc + " [popup] " + m.message()); return true
                    }
                }
                // popup 顶部工具栏：标题 + 关闭按钮。
                val dp = { v: Float ->
                    TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, v, view.resources.displayMetrics
                    ).toInt()
                }
                // The title is given zero width with weight 1, so it takes whatever space the
                // close button leaves.
                val toolbar = LinearLayout(view.context).apply {
                    orientation = LinearLayout.HORIZONTAL
                    gravity = Gravity.CENTER_VERTICAL
                    setBackgroundColor(Color.parseColor("#1E293B"))
                    setPadding(dp(12f), 0, dp(8f), 0)
                    addView(TextView(view.context).apply {
                        text = "口袋Agent · 官方服务窗口（槽位${engineId}）"
                        setTextColor(Color.parseColor("#E2E8F0"))
                        setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f)
                    }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                    addView(TextView(view.context).apply {
                        text = "✕ 关闭返回游戏"
                        setTextColor(Color.parseColor("#FDE047"))
                        setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f)
                        setPadding(dp(10f), dp(6f), dp(10f), dp(6f))
                        setOnClickListener { dismissPopup() }
                    }, LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
                    ))
                }
                // In this vertical layout the toolbar is fixed at 40dp, and the popup WebView,
                // with height 0 and weight 1, fills the rest.
                val container = LinearLayout(view.context).apply {
                    orientation = LinearLayout.VERTICAL
                    setBackgroundColor(Color.BLACK)
                    addView(toolbar, LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, dp(40f)
                    ))
                    addView(popup, LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f
                    ))
                }
                popupOverlay = container
                // The overlay covers the whole of popupRoot until dismissPopup removes it.
                root.addView(container, ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
                ))
                (resultMsg.obj as WebView.WebViewTransport).webView = popup
                // The transport hands the new WebView back to the opener, and sendToTarget
                // completes window creation. Returning true tells WebView that a window was
                // created.
                resultMsg.sendToTarget()
                HostLog.webview(acc + " popup window attached")
                return true
            }
        }

        view.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(
                view: WebView,
                url: String
            ): Boolean {
                val uri = runCatching { Uri.parse(url) }.getOrNull()
                val allowed = isAllowedUri(uri)
                if (!allowed) {
                    HostLog.webview(acc + " blocked navigation: $url")
                }
                // The main view only logs and cancels blocked URLs; unlike the popup, it never
                // opens them externally.
                return !allowed
            }

            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                // 仅当 DOCUMENT_START_SCRIPT 不支持时，在此退化注入隔离脚本。
                val script = shimScript ?: return
                // There is no origin filter here, so the fallback script runs at the start of
                // every page load in the main view.
                view.evaluateJavascript(script, null)
            }

            override fun onPageFinished(
                view: WebView,
                url: String
            ) {
                // 业务域页面加载完成后注入运行时；首次时通知外层，并安排身份探测。
                entryLoadFinished = true
                // The runtime is installed again on every business-page finish, including the
                // reloads started from the popup flow.
                if (url.startsWith(BUSINESS_ORIGIN)) {
                    RuntimeInjector(view).install()
                    HostLog.webview(acc + "runtime injected: $url")
                    // The flag is read before it is set, so only the first business page gets
                    // true.
                    val firstPage = !firstBusinessPageDone
                    firstBusinessPageDone = true
                    if (firstPage) onFirstBusinessPage?.invoke()
                    // Every business-page finish adds a new set of four delayed probes. Sets from
                    // consecutive loads can overlap.
                    scheduleIdentityProbes()
                }
            }

            override fun onReceivedError(
                view: WebView,
                request: WebResourceRequest,
                error: WebResourceError
            ) {
                // 只处理主框架加载失败。
                if (!request.isForMainFrame) return
                // A null description falls back to a fixed text, and that same reason goes to
                // onMainFrameError.
                val reason = error.description?.toString() ?: "网络连接异常"
                val msg = acc + " 页面加载失败: " + reason + " (" + error.errorCode + ") " + request.url
                HostLog.webview(msg)
                // invoke returns Unit, which is non-null, so diagnostics receive the message only
                // when onMainFrameError is unset.
                onMainFrameError?.invoke(engineId, reason) ?: onDiagnostics?.invoke(msg)
            }

            /**
             * WebView 渲染进程崩溃。返回 true 阻止系统结束宿主进程；
             * 恢复动作交给 onRendererGone，未设置时写入诊断。
             */
            override fun onRenderProcessGone(
                view: WebView,
                detail: RenderProcessGoneDetail
            ): Boolean {
                // didCrash is false when the system killed the renderer rather than the renderer
                // crashing.
                val msg = acc + " WebView 渲染进程崩溃（didCrash=" + detail.didCrash() + "）"
                HostLog.webview(msg)
                onRendererGone?.invoke(engineId)
                    ?: onDiagnostics?.invoke(msg)
                // Returning true keeps the app process alive. This view's renderer is gone either
                // way, so recovery is left to onRendererGone.
                return true
            }
        }
    }

    /** 判断 URL host 是否在允许域名白名单。 */
    fun isAllowedHost(host: String): Boolean =
        host == "warh5.rivergame.net" || host.endsWith(".warh5.rivergame.net") ||
        host == "kdqb.aihelpcn.net" || host.endsWith(".aihelpcn.net") ||
        host == "aihelp.net.cn" || host.endsWith(".aihelp.net.cn") ||
        host == "api.acat.help" || host == "api2.acat.help" ||
        host.endsWith(".acat.help") ||
        host == "qq.com" || host.endsWith(".qq.com")

    /**
     * Requires https, this exact host, and a path starting with /invoice. Both the navigation
     * allowlist and the order-sync gate depend on it.
     */
    private fun isInvoiceUri(uri: Uri?): Boolean =
        uri?.scheme == "https" &&
            uri.host == "knight-platform.rivergame.net" &&
            (uri.path ?: "").startsWith("/invoice")

    /**
     * A null Uri or a missing host gives false. Hosts on the allowlist are still rejected unless
     * the scheme is https.
     */
    private fun isAllowedUri(uri: Uri?): Boolean {
        val host = uri?.host ?: return false
        return uri.scheme == "https" && host.isNotEmpty() && (isAllowedHost(host) || isInvoiceUri(uri))
    }

    /**
     * The returned script is idempotent thanks to a window flag. A profile is read only when at
     * least four spans exist. An order is kept only if it has a checkbox id, a positive price and
     * a parseable timestamp. normalizeTs turns slash- or dot-separated dates with one-digit fields
     * into dash-separated, zero-padded values and fills missing time parts with 00. The bar is
     * rebuilt only when the order count changes, DOM changes are debounced by 350 ms, and the
     * button sends the JSON payload to syncInvoiceOrders.
     */
    private fun buildAndroidInvoiceBridgeScript(): String {
        // invoice 页的账单同步条：从 DOM 解析个人信息与订单，
        // 点击按钮后通过 AndroidPopupBridge.syncInvoiceOrders 回传；DOM 变化时防抖重绘。
        return """
            (function(){
              if (window.__pocketInvoiceAndroidBridgeInstalled) {
                if (typeof window.__pocketInvoiceAndroidRefresh === 'function') window.__pocketInvoiceAndroidRefresh();
                return;
              }
              window.__pocketInvoiceAndroidBridgeInstalled = true;

              function normalizeTs(s) {
                var m = String(s || '').trim().replace(/\//g, '-').replace(/\./g, '-')
                  .match(/(20\d{2})-(\d{1,2})-(\d{1,2})(?:\s+(\d{1,2}):(\d{1,2})(?::(\d{1,2}))?)?/);
                if (!m) return '';
                var pad = function(v){ return String(v || '00').padStart(2, '0'); };
                return m[1]+'-'+pad(m[2])+'-'+pad(m[3])+' '+pad(m[4]||'00')+':'+pad(m[5]||'00')+':'+pad(m[6]||'00');
              }

              function extractOrdersFromDom() {
                var profile = {};
                var spans = document.querySelectorAll('#main-div div > span');
                if (spans && spans.length >= 4) {
                  profile = {
                    uid: (spans[0].textContent || '').trim(),
                    role: (spans[1].textContent || '').trim(),
                    server: (spans[2].textContent || '').trim(),
                    level: (spans[3].textContent || '').trim()
                  };
                }
                var orders = [];
                document.querySelectorAll('li').forEach(function(li){
                  var chk = li.querySelector('input[type="checkbox"]');
                  if (!chk) return;
                  var id = String(chk.value || '').trim();
                  var priceEl = id ? (document.getElementById(id) || li.querySelector('input[id="' + id + '"]')) : null;
                  var bEl = li.querySelector('.orders b') || li.querySelector('b');
                  var h6El = li.querySelector('h6');
                  var price = priceEl ? parseFloat(priceEl.value) : 0;
                  var ts = normalizeTs(h6El ? h6El.textContent : '');
                  if (id && price > 0 && ts) {
                    orders.push({
                      id: id,
                      description: (bEl ? bEl.textContent : '未知礼包').trim(),
                      price: price,
                      timestamp: ts
                    });
                  }
                });
                return { profile: profile, orders: orders };
              }

              var lastCount = -1;
              function renderBar() {
                if (!document.body) return;
                var parsed = extractOrdersFromDom();
                var count = parsed.orders.length;
                if (count === lastCount && document.getElementById('__pocket_invoice_sync_bar__')) return;
                lastCount = count;
                var bar = document.getElementById('__pocket_invoice_sync_bar__');
                if (!bar) {
                  bar = document.createElement('div');
                  bar.id = '__pocket_invoice_sync_bar__';
                  bar.style.cssText = 'position:fixed;bottom:14px;left:12px;right:12px;z-index:2147483647;background:linear-gradient(135deg,#1e293b,#2d3b55);' +
                    'border:1.5px solid #eab308;border-radius:10px;padding:10px 12px;color:#f8fafc;font-family:sans-serif;' +
                    'box-shadow:0 8px 24px rgba(0,0,0,0.42);display:flex;align-items:center;justify-content:space-between;gap:8px;font-size:12px;';
                  document.body.appendChild(bar);
                }
                if (!count) {
                  bar.innerHTML = '<div><b style="color:#fde047">📊 口袋Agent 账单助手</b><div style="font-size:11px;color:#cbd5e1;margin-top:2px">81016 邮件验证码会自动复制，登录后可一键同步账单</div></div>';
                  return;
                }
                var total = parsed.orders.reduce(function(s, o){ return s + o.price; }, 0);
                var payloadStr = JSON.stringify({ uid: parsed.profile.uid || '', profile: parsed.profile, orders: parsed.orders });
                bar.innerHTML =
                  '<div><b style="color:#fde047">📊 已识别 ' + count + ' 笔</b><div style="font-size:11px;color:#cbd5e1;margin-top:2px">合计 \u00A5' + total.toFixed(2) + '</div></div>' +
                  '<button id="__pk_sync_btn" style="background:#ca8a04;color:#fff;border:1px solid #fde047;border-radius:6px;padding:7px 12px;font-weight:700;font-size:12px">⚡ 一键同步到军级页</button>';
                var btn = bar.querySelector('#__pk_sync_btn');
                if (btn) {
                  btn.onclick = function(){
                    try {
                      btn.textContent = '⏳ 正在同步...';
                      if (window.AndroidPopupBridge && typeof window.AndroidPopupBridge.syncInvoiceOrders === 'function') {
                        window.AndroidPopupBridge.syncInvoiceOrders(payloadStr);
                      }
                    } catch (_e) {}
                  };
                }
              }

              window.__pocketInvoiceAndroidRefresh = renderBar;
              renderBar();

              var timer = null;
              if (typeof MutationObserver === 'function' && document.documentElement) {
                var obs = new MutationObserver(function(){
                  if (timer) clearTimeout(timer);
                  timer = setTimeout(renderBar, 350);
                });
                obs.observe(document.documentElement, { childList: true, subtree: true });
              }
            })();
        """.trimIndent()
    }

    fun loadEntry(url: String) {
        // The flags are reset and any leftover popup is closed before navigation, so
        // entryLoadFinished tracks this load only.
        injected = false
        entryLoadFinished = false
        dismissPopup()          // 重新加载前关闭残留 popup
        view.loadUrl(url)
    }

    fun onEnginePause() {
        // This pauses this view only; delayed probes still in mainHandler keep running.
        view.onPause()
    }

    fun onEngineResume() {
        view.onResume()
    }

    /** destroy 前先停止 JS 通道并清空页面。 */
    fun destroy() {
        // The flag is set first so that callbacks already running will bail out. Clearing
        // mainHandler then drops pending probes and popup reload timers before the views are torn
        // down.
        destroyed = true
        mainHandler.removeCallbacksAndMessages(null)
        dismissPopup()
        view.stopLoading()
        // The interface is removed and the page blanked before destroy, so no bridge call reaches
        // this host from the old document.
        view.removeJavascriptInterface("AndroidRuntimeBridge")
        view.loadUrl("about:blank")
        view.destroy()
    }

    /** popup WebView（由 onCreateWindow 创建），叠加在 popupRoot 之上。 */
    private var popupWebView: WebView? = null

    /** popup 叠加所用的容器根，由外层设置；为空时不允许打开 popup。 */
    var popupRoot: ViewGroup? = null

    /** 当前挂在 popupRoot 上的 overlay（含 toolbar + popup WebView）。 */
    private var popupOverlay: ViewGroup? = null

    /** 关闭当前 popup（由 onCloseWindow 或 ✕ 按钮触发） */
    fun dismissPopup() {
        // The overlay is detached from whatever parent it has. With no popup open, every step here
        // does nothing.
        popupOverlay?.let { (it.parent as? ViewGroup)?.removeView(it) }
        popupOverlay = null
        // The popup WebView is removed from its container and then destroyed, so the next
        // onCreateWindow starts from an empty slot.
        popupWebView?.let { (it.parent as? ViewGroup)?.removeView(it); it.destroy() }
        popupWebView = null
    }

    /**
     * This follows the overlay, not the WebView; it is true from onCreateWindow until
     * dismissPopup.
     */
    val hasPopup: Boolean
        get() = popupOverlay != null

    private fun scheduleIdentityProbes() {
        // These are delays in milliseconds measured from one business-page finish, giving probes
        // at 0.25 s, 4.5 s, 11 s and 22 s.
        val identityProbeSchedule = longArrayOf(250, 4500, 11000, 22000)
        identityProbeSchedule.forEach { delay ->
            mainHandler.postDelayed({
                if (!destroyed) probeUserSummary()
            }, delay)
        }
    }

    /**
     * 通过 evaluateJavascript 读取页面 UserData 身份（uid/server/name/level）
     * 以及各物理槽的扫描结果，分别回报给 onSlotIdentity / onPhysicalSlotsScanned。
     */
    fun probeUserSummary() {
        // Probes may arrive from the bridge path or from delayed posts, so the guard runs again
        // both here and in the result callback.
        if (destroyed) return
        try {
            // The script always returns a JSON string, or '' on error, and the result callback
            // runs on the main thread.
            view.evaluateJavascript(
                """(function(){
  try {
    var g = window;
    var u = g.UserData || (g.DATA && g.DATA.UserData) || null;
    var uid = u ? String(u.UID || u.uid || u.StrUid || u.UserId || '') : '';
    var srv = u ? String(u.ServerId || u.serverId || u.OriginServerId || u.originServerId || '') : '';
    var name = u ? String(u.userName || u.UserName || u.nickName || '') : '';
    var lv = u ? (Number(u.Level || u.level || 0) || 0) : 0;
    var all = (typeof g.__pocketInspectAllSlots === 'function') ? g.__pocketInspectAllSlots() : null;
    return JSON.stringify({u: uid, s: srv, n: name, l: lv, all: all});
  } catch (e) { return ''; }
})();"""
            ) { raw: String? ->
                if (destroyed) return@evaluateJavascript
                // evaluateJavascript delivers the JSON encoding of the result. When the page
                // script returns '', raw is "\"\"", which passes this check and is stopped at
                // innerJson.
                if (raw.isNullOrBlank() || raw == "null") return@evaluateJavascript
                try {
                    // evaluateJavascript 返回的是 JSON 字符串字面量：先用 JSONTokener 取出内层字符串，
                    // 再解析为 JSONObject。
                    val parsed = JSONTokener(raw).nextValue()
                    // The tokener unwraps the string literal into the inner JSON text, which is
                    // parsed again as JSONObject below.
                    if (parsed == null) return@evaluateJavascript
                    val innerJson = parsed.toString()
                    if (innerJson.isNullOrBlank()) return@evaluateJavascript
                    val j = JSONObject(innerJson)
                    // all：各物理槽 (hasLogin, uid, serverId)，由 __pocketInspectAllSlots() 提供。
                    val allJson = j.optJSONObject("all")
                    // Only slots 1 to 3 are read. Slots absent from "all" are left out, and the
                    // callback runs only if at least one slot was found.
                    if (allJson != null) {
                        val map = LinkedHashMap<Int, Triple<Boolean, String, String>>()
                        for (slot in 1..3) {
                            val info = allJson.optJSONObject(slot.toString())
                            if (info != null) {
                                map[slot] = Triple(
                                    info.optBoolean("hasLogin", false),
                                    info.optString("u", "").trim(),
                                    info.optString("s", "").trim()
                                )
                            }
                        }
                        if (map.isNotEmpty()) onPhysicalSlotsScanned?.invoke(map)
                    }
                    val uid = j.optString("u", "").trim()
                    val srv = j.optString("s", "").trim()
                    val name = j.optString("n", "").trim()
                    val lv = j.optInt("l", 0)
                    // If UserData is missing, every field is empty and the level is 0, so nothing
                    // is reported.
                    if (uid.isNotEmpty() || srv.isNotEmpty() || name.isNotEmpty() || lv > 0) {
                        // The slot reported here is always this host's engineId, while the bridge
                        // path passes the slot supplied by RuntimeBridge.
                        onSlotIdentity?.invoke(engineId, uid, srv, name, lv)
                    }
                } catch (_: Throwable) {}
            }
        } catch (_: Throwable) {}
    }

    /** 扫描结果：(slot → (hasLogin, uid, serverId)) */
    var onPhysicalSlotsScanned: ((Map<Int, Triple<Boolean, String, String>>) -> Unit)? = null

}
