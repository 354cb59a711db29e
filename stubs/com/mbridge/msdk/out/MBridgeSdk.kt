/*
 * Stand-in for the Mintegral SDK (package com.mbridge.msdk.out): only the members that the
 * adapter and its agents call. A bid loads when its token is not empty and fails with a message
 * when it is empty; callbacks come on the main looper; a show reports shown, then closed
 * (rewarded: a complete view); registerView wires clicks and logs one impression. No ads are
 * fetched or rendered.
 */
package com.mbridge.msdk.out

import android.content.Context
import android.graphics.drawable.Drawable
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.FrameLayout

internal val mainHandler = Handler(Looper.getMainLooper())

internal fun requestIdOf(token: String) = "req-" + Integer.toHexString(token.hashCode())

class MBridgeIds(val placementId: String, val unitId: String, val bidToken: String = "")

class RewardInfo(val isCompleteView: Boolean)

class BannerSize(val width: Int, val height: Int)

class Frame

class Campaign(
    val id: String,
    val appName: String,
    val appDesc: String,
    val adCall: String,
    val iconUrl: String?,
    val imageUrl: String?,
    val numberRating: Double,
    val bigDrawable: Drawable? = null
)

/** Loading and showing shared by the fullscreen handlers. */
abstract class StubBidHandler(placementId: String, unitId: String) {
    protected val ids = MBridgeIds(placementId, unitId)
    var isBidReady = false
        private set
    var requestId: String? = null
        private set
    var isVideoMuted = false
        private set

    fun playVideoMute(mute: Int) {
        isVideoMuted = mute == 1
    }

    fun loadFromBid(token: String) {
        mainHandler.post {
            if (token.isEmpty()) {
                onFailed("bid token is empty")
            } else {
                // Any non-empty token succeeds, and the request id comes from the token's hash,
                // unlike the SDK, which sends the token to its servers and can fail for other
                // reasons.
                requestId = requestIdOf(token)
                isBidReady = true
                onLoaded()
            }
        }
    }

    fun showFromBid() {
        mainHandler.post {
            if (isBidReady) {
                isBidReady = false
                // Shown, completed and closed are all reported at once with no user action, unlike
                // the SDK, whose close comes only when the user dismisses the fullscreen ad.
                onShow()
            } else {
                onShowFailed("no bid is ready")
            }
        }
    }

    protected abstract fun onLoaded()
    protected abstract fun onFailed(message: String)
    protected abstract fun onShow()
    protected abstract fun onShowFailed(message: String)
}

interface RewardVideoListener {
    fun onLoadSuccess(advSource: MBridgeIds?)
    fun onVideoLoadSuccess(advSource: MBridgeIds?)
    fun onVideoLoadFail(advSource: MBridgeIds?, message: String?)
    fun onVideoAdClicked(advSource: MBridgeIds?)
    fun onVideoComplete(advSource: MBridgeIds?)
    fun onAdShow(advSource: MBridgeIds?)
    fun onShowFail(advSource: MBridgeIds?, message: String?)
    fun onAdClose(advSource: MBridgeIds?, rewardInfo: RewardInfo)
    fun onEndcardShow(advSource: MBridgeIds?)
}

class MBBidRewardVideoHandler(context: Context, placementId: String, unitId: String) :
    StubBidHandler(placementId, unitId) {
    private var listener: RewardVideoListener? = null

    fun setRewardVideoListener(listener: RewardVideoListener?) {
        this.listener = listener
    }

    override fun onLoaded() {
        listener?.onLoadSuccess(ids)
        listener?.onVideoLoadSuccess(ids)
    }

    override fun onFailed(message: String) {
        listener?.onVideoLoadFail(ids, message)
    }

    override fun onShow() {
        listener?.onAdShow(ids)
        listener?.onVideoComplete(ids)
        listener?.onAdClose(ids, RewardInfo(true))
    }

    override fun onShowFailed(message: String) {
        listener?.onShowFail(ids, message)
    }
}

interface BannerAdListener {
    fun closeFullScreen(id: MBridgeIds?)
    fun showFullScreen(id: MBridgeIds?)
    fun onCloseBanner(id: MBridgeIds?)
    fun onClick(id: MBridgeIds?)
    fun onLoadSuccessed(id: MBridgeIds?)
    fun onLoadFailed(id: MBridgeIds?, message: String?)
    fun onLeaveApp(id: MBridgeIds?)
    fun onLogImpression(id: MBridgeIds?)
}

/** Shows nothing of its own; it becomes visible and clickable once its bid loads. */
class MBBannerView(context: Context) : FrameLayout(context) {
    private var ids = MBridgeIds("", "")
    private var listener: BannerAdListener? = null
    var requestId: String? = null
        private set
    var refreshTime = 0
        private set
    var allowShowCloseBtn = true
        private set

    fun init(size: BannerSize, placementId: String, unitId: String) {
        ids = MBridgeIds(placementId, unitId)
        minimumWidth = size.width
        minimumHeight = size.height
    }

    fun setRefreshTime(seconds: Int) {
        refreshTime = seconds
    }

    fun setAllowShowCloseBtn(allow: Boolean) {
        allowShowCloseBtn = allow
    }

    fun setBannerAdListener(listener: BannerAdListener?) {
        this.listener = listener
    }

    fun loadFromBid(token: String) {
        mainHandler.post {
            if (token.isEmpty()) {
                listener?.onLoadFailed(ids, "bid token is empty")
                return@post
            }
            requestId = requestIdOf(token)
            visibility = View.VISIBLE
            setOnClickListener { listener?.onClick(ids) }
            listener?.onLoadSuccessed(ids)
            listener?.onLogImpression(ids)
        }
    }

    fun release() {
        listener = null
        setOnClickListener(null)
    }
}

interface NativeListener {
    interface NativeAdListener {
        fun onAdLoaded(campaigns: List<Campaign>?, type: Int)
        fun onAdLoadError(message: String?)
        fun onAdClick(campaign: Campaign?)
        fun onAdFramesLoaded(list: List<Frame>?)
        fun onLoggingImpression(adSourceType: Int)
    }
}

interface OnMBMediaViewListener {
    fun onVideoStart()
    fun onVideoAdClicked(campaign: Campaign?)
    fun onEnterFullscreen()
    fun onExitFullscreen()
    fun onStartRedirection(campaign: Campaign?, url: String?)
    fun onFinishRedirection(campaign: Campaign?, url: String?)
    fun onRedirectionFailed(campaign: Campaign?, url: String?)
}

/** Holds a campaign; a click on it is reported as a video click. */
class MBMediaView(context: Context) : FrameLayout(context) {
    var allowVideo = true
        private set
    private var campaign: Campaign? = null
    private var listener: OnMBMediaViewListener? = null

    init {
        setOnClickListener { listener?.onVideoAdClicked(campaign) }
    }

    fun setAllowVideo(allow: Boolean) {
        allowVideo = allow
    }

    fun setNativeAd(campaign: Campaign) {
        this.campaign = campaign
    }

    fun setOnMediaViewListener(listener: OnMBMediaViewListener?) {
        this.listener = listener
    }
}

/** Loads as many campaigns as the "ad_num" property asks for, made from the bid's ids. */
class MBBidNativeHandler(private val properties: Map<String, Any>, context: Context) {
    private var listener: NativeListener.NativeAdListener? = null

    fun setAdListener(listener: NativeListener.NativeAdListener?) {
        this.listener = listener
    }

    fun bidLoad(token: String) {
        mainHandler.post {
            if (token.isEmpty()) {
                listener?.onAdLoadError("bid token is empty")
                return@post
            }
            val unit = properties["unit_id"]
            val campaigns = List(properties["ad_num"] as? Int ?: 1) {
                // The fields are made up here, with a fixed rating of 4.5 and no icon or image
                // URL, unlike the SDK, whose campaigns carry the served ad's data.
                Campaign(requestIdOf(token) + "-$it", "App of $unit", "An ad for unit $unit", "Install", null, null, 4.5)
            }
            listener?.onAdLoaded(campaigns, 0)
        }
    }

    fun registerView(view: View?, views: List<View>, campaign: Campaign) {
        for (it in views) it.setOnClickListener { listener?.onAdClick(campaign) }
        mainHandler.post { listener?.onLoggingImpression(0) }
    }

    fun unregisterView(view: View?, views: List<View>, campaign: Campaign?) {
        for (it in views) it.setOnClickListener(null)
    }

    fun bidRelease() {
        listener = null
    }

    companion object {
        @JvmStatic
        fun getNativeProperties(placementId: String, unitId: String): MutableMap<String, Any> =
            mutableMapOf("placement_id" to placementId, "unit_id" to unitId)
    }
}
