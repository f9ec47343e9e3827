/*
 * Shows a promotional banner built from a BannerData fetched through a BannerContentFactory, and
 * keeps its texts current as time passes. initBanner stores the data, sets both images and runs
 * update. update compares the clock with the banner's start, event and expire times, picks
 * countdown, "now" or "after" texts, then reposts itself on mHandler until expiry. startChecking
 * starts that loop and stopChecking cancels any pending post. Clicking opens the banner url.
 */
package ru.talvinex.ui.common.view

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.text.TextUtils
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy

import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar
import java.util.Locale
import java.util.TimeZone

import ru.talvinex.LSApplication
import ru.talvinex.R
import ru.talvinex.api.model.banner.BannerData
import ru.talvinex.controller.banner.BannerContentFactory
import ru.talvinex.controller.banner.BannerContentFactoryResponse

class LSBannerView @JvmOverloads constructor(context: Context?, attrs: AttributeSet? = null, defStyle: Int = 0) : FrameLayout(context, attrs, defStyle) {

    /**
     * banner data object from api
     */
    private var mBanner: BannerData? = null

    /**
     * handler
     */
    private val mHandler = Handler()

    /**
     * runnable
     */
    private val mRunnable = Runnable { update() }

    /**
     * Durations are in milliseconds as Int; ONE_DAY is 86,400,000, which fits in Int.
     * EUROPE_TIME_OFFSET is in hours and is scaled by ONE_HOUR in update.
     */
    companion object {
        private var ONE_MIN = 60 * 1000
        private var ONE_HOUR = ONE_MIN * 60
        private var ONE_DAY = ONE_HOUR * 24
        private var EUROPE_TIME_OFFSET = 2
    }

    fun startChecking() {
        mHandler.post(mRunnable)
    }

    fun stopChecking() {
        mHandler.removeCallbacks(mRunnable)
    }

    fun initBanner(bannerContentFactory: BannerContentFactory) {
        bannerContentFactory.requestBannerContent(context, object : BannerContentFactoryResponse {
            override fun onResponse(content: BannerData?) {
                // The response is dropped if the view is not on screen or the content is null, so
                // nothing is drawn and no update loop starts.
                if (isShown && content != null) {
                    mBanner = content
                    setImage(content.image, findViewById<ImageView>(R.id.bannerImage)!!)
                    setImage(content.background, findViewById<ImageView>(R.id.bannerBackground)!!)
                    update()
                }
            }
        })
    }

    private fun setImage(img: String?, view: ImageView) {
        // getIdentifier returns 0 when no drawable has this name; the string is then given to
        // Glide as a load source, otherwise the bundled drawable is used.
        val id = resources.getIdentifier(img, "drawable", context.packageName)
        when (id) {
            0 -> {
                Glide.with(context).load(img).dontAnimate().diskCacheStrategy(DiskCacheStrategy.SOURCE).skipMemoryCache(false).into(view)
            }
            else -> {
                view.setImageResource(id)
            }
        }
    }

    init {
        val inflater = LayoutInflater.from(context)
        inflater.inflate(R.layout.view_banner, this)

        if (context != null) {
            val layoutParams = findViewById<LinearLayout>(R.id.bannerContent).layoutParams as LayoutParams
            val displayMetrics = context.resources.displayMetrics

            if (LSApplication.getInstance().isTablet) {
                layoutParams.width = resources.getDimension(R.dimen.tablet_panel_width).toInt()
            } else {
                // Phones use the shorter screen side, so the content width is the same in portrait
                // and landscape.
                layoutParams.width = Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels)
            }

            findViewById<LinearLayout>(R.id.bannerContent).requestLayout()
        }

        // Before a banner is loaded the click is ignored; afterwards its url is parsed and opened
        // with ACTION_VIEW.
        setOnClickListener{
            mBanner?.let {
                context?.startActivity(Intent(Intent.ACTION_VIEW, android.net.Uri.parse(it.url)))
            }
        }
    }



    private fun update() {
        val timeStamp = System.currentTimeMillis()

        findViewById<FrameLayout>(R.id.bannerRoot).visibility = if (mBanner == null) FrameLayout.GONE else FrameLayout.VISIBLE

        mBanner?.let {
            // rawOffset excludes daylight saving. With a raw offset of +3 h the result is +1 h, so
            // eventStartTime is compared one hour later than stored.
            val offset = TimeZone.getDefault().rawOffset - EUROPE_TIME_OFFSET * ONE_HOUR

            val timeEventLocal = it.eventStartTime!!.time + offset


            var bannerDayVisibility = FrameLayout.GONE
            var bannerTitleText: String? = null
            var bannerSubTitleText: String? = null

            // если пришло новое событие
            if (timeStamp >= it.startTime!!.time && timeStamp <= it.expireTime!!.time) {
                // если начался ограниченный по времени период, то показывем таймер
                if (timeStamp >= it.startTime!!.time && timeStamp < timeEventLocal) {
                    // Countdown phase, from startTime up to the shifted event start: the day
                    // counter is shown and the {Counter} placeholder is removed from beforeTitle.
                    bannerDayVisibility = FrameLayout.VISIBLE
                    val remains = getRemainsTime(it.eventStartTime)
                    findViewById<TextView>(R.id.bannerDayCount).text = remains.second
                    findViewById<TextView>(R.id.bannerDayTitle).text = remains.first
                    bannerTitleText = it.beforeTitle?.replace("{Counter}", "")
                    //если пришло событие, но время его наступило, то темие сообщения меняются
                } else if (timeStamp >= timeEventLocal) {
                    // eventStopTime is compared unshifted: "now" texts show before it, "after"
                    // texts from then on.
                    if(timeStamp < it.eventStopTime!!.time){
                        bannerTitleText = it.nowTitle
                        bannerSubTitleText = it.nowSubtitle
                    }else{
                        bannerTitleText = it.afterTitle
                        bannerSubTitleText = it.afterSubtitle
                    }
                } else {
                    bannerTitleText = it.afterTitle
                    bannerSubTitleText = it.afterSubtitle
                }

            } else {
                // Outside the start–expire window the root is hidden, but the texts below are
                // still reset.
                findViewById<FrameLayout>(R.id.bannerRoot).visibility = FrameLayout.GONE
            }

            findViewById<TextView>(R.id.bannerDayTitle).visibility = bannerDayVisibility
            findViewById<FrameLayout>(R.id.bannerDayContainer).visibility = bannerDayVisibility
            findViewById<TextView>(R.id.bannerTitle).text = bannerTitleText
            // Hidden when the subtitle is null or empty, as in the countdown phase.
            findViewById<TextView>(R.id.bannerSubTitle).visibility = if (TextUtils.isEmpty(bannerSubTitleText)) FrameLayout.GONE else FrameLayout.VISIBLE
            findViewById<TextView>(R.id.bannerSubTitle).text = bannerSubTitleText

            // Reposts only before expireTime, so the loop ends by itself once the banner expires.
            if (timeStamp < it.expireTime!!.time) {
                mHandler.postDelayed(mRunnable, getUpdateInterval(timeStamp, it))
            }
        }
    }

    private fun getUpdateInterval(timeStamp: Long, bannerData: BannerData): Long {
        bannerData.eventStartTime?.let {
            val diff = it.time - timeStamp

            // Compares against the unshifted eventStartTime; 30 minutes left gives 20,000 ms,
            // while 2 hours left or an event already started gives 60,000 ms.
            if (diff > 0 && diff < ONE_HOUR) {
                return (20 * 1000).toLong()
            }
        }

        return ONE_MIN.toLong()
    }

    /**
     * Returns the pluralised label and the bare number. Days win when getDays is positive, then
     * whole hours, then whole minutes. For an event 90 minutes ahead on the same day, the result
     * is 0 days, then hours 1, giving the one-hour label and "1". For an event more than a minute
     * past on the same day, no label is set, and the result is (null, "0").
     */
    private fun getRemainsTime(eventStartTime: Date?): Pair<String?, String> {
                var timezoneString = "GMT+2"
        val timeZone = TimeZone.getTimeZone(timezoneString)
        val timeStampEu = GregorianCalendar.getInstance(timeZone).time
        var formattedTime: String? = null
        var value: Long = 0
        eventStartTime?.let {
            val locale = Locale("ru")
            val oldLocale = Locale.getDefault()
            var quantity = -1
            Locale.setDefault(locale)
            val diff = eventStartTime.time - timeStampEu.time

            value = getDays(it, timeStampEu)
            if (value > 0) {
                quantity = R.plurals.banner_days
            } else if (diff / ONE_HOUR > 0) {
                value = diff / ONE_HOUR
                quantity = R.plurals.banner_hours
            } else if (diff / ONE_MIN >= 0) {
                value = diff / ONE_MIN
                quantity = R.plurals.banner_mins
            }

            if (quantity != -1) {
                formattedTime = resources.getQuantityString(quantity, value.toInt(), value)
            }
            Locale.setDefault(oldLocale)
        }
        return Pair(formattedTime, value.toString())
    }

    /**
     * Sets the same HOUR, MINUTE, SECOND and MILLISECOND fields on both dates in the default zone,
     * then divides the difference by ONE_DAY, truncating toward zero; a 2.5-day difference yields
     * 2.
     */
    private fun getDays(eventTime: Date, time: Date): Long {
        val cal = GregorianCalendar.getInstance()
        cal.time = Date(eventTime.time)
        cal.set(Calendar.HOUR, 0)
        cal.set(Calendar.MINUTE, 0)
        cal.set(Calendar.SECOND, 1)
        cal.set(Calendar.MILLISECOND, 0)

        val cal1 = GregorianCalendar.getInstance()
        cal1.time = Date(time.time)
        cal1.set(Calendar.HOUR, 0)
        cal1.set(Calendar.MINUTE, 0)
        cal1.set(Calendar.SECOND, 1)
        cal1.set(Calendar.MILLISECOND, 0)
        val diff = cal.timeInMillis - cal1.timeInMillis
        return diff / (ONE_DAY)
    }
}
