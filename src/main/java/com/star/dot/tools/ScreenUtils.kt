/*
 * Converts between dp and px with the context's display metrics, scales a reference size to the
 * current screen width, sets view margins and reads the status bar height. Screen width and height
 * in px are read once, on the first call with a non-null context, and kept in the object's fields
 * after that. Before that first read, a call with a null context returns 0. getCalculatePercentage
 * uses that cached width.
 */
package com.star.dot.tools

import android.annotation.SuppressLint
import android.content.Context
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup

/**
 * 屏幕尺寸工具类
 */
object ScreenUtils {
    /**
     * Zero means not yet read. Once filled, the value is never refreshed, so a later rotation or
     * display change is not picked up.
     */
    private var screenWidth: Int = 0
    private var screenHeight: Int = 0

    //获取屏幕高度（px）
    fun getScreenHeight(context: Context?): Int {
        if (screenHeight == 0 && context != null){
            screenHeight = context.resources.displayMetrics.heightPixels
        }
        return screenHeight
    }

    //获取屏幕宽度（px）
    fun getScreenWidth(context: Context?): Int {
        if (screenWidth == 0 && context != null){
            screenWidth = context.resources.displayMetrics.widthPixels
        }
        return screenWidth
    }

    //获取屏幕宽度（dp）
    fun getScreenWidthDp(context: Context): Int {
        // Unlike getScreenWidth, this reads the display metrics fresh on each call.
        return px2dp(context, context.resources.displayMetrics.widthPixels.toFloat())
    }

    /**
     * 将dp值转换成px值
     * @param dp 需要的dp
     * @return 相应的px
     **/
    fun dp2px(context: Context, dp: Float): Int {
        val dm = context.resources.displayMetrics
        // Adding 0.5 before truncating rounds positive results to the nearest int: 10dp at density
        // 2.625 gives 26.25 + 0.5 = 26.75, which becomes 26.
        return (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, dm) + 0.5f).toInt()
    }

    /**
     * 将px值转换成dp值
     * @param pxValue 需要的px
     * @return 相应的dp
     * */
    fun px2dp(context: Context, pxValue: Float): Int {
        // Same rounding: 100px at density 3 gives 33.33 + 0.5, which becomes 33.
        return (pxValue / context.resources.displayMetrics.density + 0.5f).toInt()
    }

    /**
     * 根据宽高使用当前屏幕计算其他的宽/高
     * @param w 有效的参考宽
     * @param h 获取的真实高度
     */
    fun getCalculatePercentage(context: Context, w: Int, h: Int): Int {
        // Keeps the aspect ratio. With a 360x640 reference and a cached width of 1080, the result
        // is 1080 * 640 / 360 = 1920. Multiplication happens before integer division, and a w of 0
        // throws ArithmeticException.
        return this.getScreenWidth(context) * h / w
    }

    /**
     * 设置View的边距
     * @param v 需要设置的view
     * @param l left
     * @param t top
     * @param r right
     * @param b bottom
     */
    fun setMargin(v: View, l: Int = 0, t: Int = 0, r: Int = 0, b: Int = 0) {
        // Views whose layout params carry no margins are left unchanged without any error.
        if(v.layoutParams is ViewGroup.MarginLayoutParams){
            val p: ViewGroup.MarginLayoutParams = v.layoutParams as ViewGroup.MarginLayoutParams
            p.setMargins(l, t, r, b)
            v.requestLayout()
        }
    }

    /**
     * 获取沉浸状态栏的高度
     */
    @SuppressLint("InternalInsetResource")
    fun getStatusBarHeight(context: Context): Int {
        var statusHeight:Int = context.resources.getIdentifier("status_bar_height", "dimen", "android")
        // getIdentifier returns 0 when no such resource exists.
        statusHeight = if (statusHeight > 0) context.resources.getDimensionPixelSize(statusHeight)
                    else 0
        // Falls back to 25dp when the system value is missing or zero.
        return if (statusHeight == 0) dp2px(context, 25f)
        else statusHeight
    }
}
