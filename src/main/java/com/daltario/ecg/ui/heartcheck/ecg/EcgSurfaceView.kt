/*
 * Draws twelve ECG lead traces that sweep left to right over a millimetre-scaled grid, and can
 * also render the recently buffered data into one wide bitmap. Each addData packet holds 10
 * samples for each of the 12 leads. It goes into an unbounded queue that the background draw
 * thread drains, and into a bounded ring that createPartBitmap reads. The draw thread locks only a
 * narrow strip at the current x, repaints the grid there and joins each lead's last point (kept in
 * startY, where -1 means none yet) to its new one, wrapping to x = 0 at the right edge.
 * surfaceCreated draws the grid and titles and then starts the thread; surfaceDestroyed stops it.
 */
package com.daltario.ecg.ui.heartcheck.ecg

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.PorterDuff
import android.graphics.Rect
import android.graphics.Typeface
import android.util.AttributeSet
import android.util.DisplayMetrics
import android.util.SparseArray
import android.view.SurfaceHolder
import android.view.SurfaceView
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.LinkedBlockingQueue
import org.jetbrains.anko.dip
import org.jetbrains.anko.sp

/**
 * ECG自绘界面
 *
 */
class EcgSurfaceView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0, defStyleRes: Int = 0) :
    SurfaceView(context, attrs, defStyleAttr, defStyleRes), SurfaceHolder.Callback {

    private val mHolder: SurfaceHolder by lazy { holder }
    private var mXGridWidth = 0f//小格子宽度 单位像素 px 举例 1mm = 1cm/10 注 屏幕的物理宽度也是按毫米定义的
    private var mYGridWidth = 0f//小格子高度
    private var mWidth = 0
    private var mHeight = 0
    private lateinit var mbgPaint: Paint//网格画笔
    private lateinit var mPathPaint: Paint//线条画笔
    private lateinit var mTitlePaint: Paint
    @Volatile private var isDraw = false
    private var thread: Thread? = null
    /**
     * Pixels per millimetre, from the real display dpi divided by 25.4; for example, xdpi 400
     * gives about 15.75.
     */
    private var mm1xPx = 0f//1毫米占用水平像素的个数
    private var mm1yPx = 0f//1毫米占用垂直像素的个数
    /**
     * Pixels per raw sample unit. For example, mYGridWidth 39.37 gives 39.37*2/3450 ≈ 0.0228, so a
     * sample of 3450 rises two small cells above the baseline.
     */
    private var range = 0f//心电采样范围 也就是Y轴动态网格范围 功能详解Y轴比例功能
    private val mv1 = 3450//1毫伏内参x10 参考心电图
    private var startX = 0f
    private val xSpeed = 25f * 1//mm/s x轴心电图速度 1格5mm 时速1格(5*5=25mm 1s画出25mm) 场地大小
    private val sampleRate = 125.0 / 10//采样率是125hz 1s之内采样正好是125 。然后x轴是1s画5个格子（5*5=125mm）好与采样率契合，方便X轴1格代表1采样率的数据
    private val scaleValue = 2//像素压缩比 2一般就正常 场地压缩比
    /**
     * Horizontal pixels per sample. With 15.75 px/mm this is 25/(12.5*10)*15.75/2 ≈ 1.575 px, so
     * one 10-sample packet advances lockWidth ≈ 15.75 px.
     */
    private var xaxis = 0f//X轴o窗口大小 像素pix 场地单位步数
    private var lockWidth = 0f//xSpeed x轴速度 一个格子宽度5mm * 2个格子 = 10 *  xaxis 每毫米步数 = 窗口宽度
    private val lockRect = Rect()//高速锁刷新区域
    private val ecgDatas = LinkedBlockingQueue<SparseArray<List<Int>>>()//无界操作队列
    /**
     * The capacity is read from pianduanCounts once, at first access (in addData or
     * pianduanDatas), so it uses whatever mWidth is at that moment.
     */
    private val ecgDatasToImg by lazy { ArrayBlockingQueue<SparseArray<List<Int>>>(pianduanCounts) }//缓存拍片数据
    private val startOffsetX by lazy { dip(35) }//开始坐标偏移，给十二个导联title留出位置
    /**
     * The last y of each lead, keyed 0..11; -1 marks a lead that has no previous point, so no line
     * is drawn for its first sample.
     */
    private var startY: SparseArray<Float> = SparseArray()
    var isDrawPartBitmap = false//是否正在绘制部分拍

    init {
        initView()
    }

    private fun initView() {
        mHolder.addCallback(this)
        setBackgroundColor(Color.TRANSPARENT)
        mHolder.setFormat(PixelFormat.TRANSLUCENT)//半透明格式
        isFocusable = true
        isFocusableInTouchMode = true
        this.keepScreenOn = true
        val dm = DisplayMetrics() //屏幕度量
        (context as Activity).windowManager.defaultDisplay.getRealMetrics(dm)
        val xdpi = dm.xdpi // 屏幕宽度(dpi)//当前分辨率指定一英寸所占像素点数
        val ydpi = dm.ydpi // 米屏幕高度(dpi)//当前分辨率指定一英寸所占像素点数
        mm1xPx = xdpi / 25.4f//指水平X轴理论上每1mm占xdpi的滴量,1in=2.54厘米=25.4毫米
        mm1yPx = ydpi / 25.4f//当前分辨率指定一英寸所占像素点数
        // A grid cell is 5 mm divided by scaleValue; at 15.75 px/mm that is about 39.37 px.
        mXGridWidth = 5 * mm1xPx / scaleValue//默认小格5mm一横行，mXGridWidth是小格宽度，也就是X轴分辨率
        mYGridWidth = 5 * mm1yPx / scaleValue
        range = (mYGridWidth * 2 / mv1)//Y缩放分辨率,默认滴度是1mv占2格
        xaxis = (xSpeed / (sampleRate * 10) * mm1xPx / scaleValue).toFloat()//X轴分辨率
        lockWidth = xaxis * 10
        mPathPaint = Paint()
        mPathPaint.strokeWidth = 3f//画笔线宽
        mPathPaint.style = Paint.Style.STROKE
        mPathPaint.isAntiAlias = true
        mPathPaint.isDither = true
        mPathPaint.strokeCap = Paint.Cap.ROUND
        mPathPaint.strokeJoin = Paint.Join.ROUND
        mPathPaint.color = -0x629ffd//波形线颜色
        mbgPaint = Paint()
        mbgPaint.color = 0xffffbebe.toInt()//网格线
        mTitlePaint = Paint()
        mTitlePaint.color = Color.BLACK
        mTitlePaint.strokeWidth = 2f
        mTitlePaint.textSize = sp(14).toFloat()
        mTitlePaint.typeface = Typeface.DEFAULT_BOLD
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        // The title margin is excluded so that the sweep wraps when the trace, drawn shifted by
        // startOffsetX, reaches the right edge.
        mWidth = w - startOffsetX
        mHeight = h
        super.onSizeChanged(w, h, oldw, oldh)
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        // The whole surface is locked once to lay down the grid and lead names before any wave
        // strip is drawn over them.
        val canvas = holder.lockCanvas()//遍历界面需要显示的区域,专用模式
        drawBackground(canvas)//画网格
        drawTitle(canvas)
        holder.unlockCanvasAndPost(canvas)
        startThread()
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
    }

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        if (thread != null) {
            stopThread()
        }
    }

    //绘制线程
    private val drawRunnable = Runnable {
        // isDraw is volatile so that stopThread's write ends this loop; interrupt also wakes a
        // blocked take.
        while (isDraw) {
            try {
                if (ecgDatas.size > 0) {
                    val array = ecgDatas.take()
                    startDrawWave(array)
                }
            } catch (e: InterruptedException) {
                e.printStackTrace()
            }
        }
    }

    private fun startDrawWave(data: SparseArray<List<Int>>) {
        // The strip starts at the current x and is lockWidth + 10*xaxis wide, which is two
        // packets, so the area one packet ahead of the pen is wiped of the previous sweep.
        lockRect.set(
            (startX + startOffsetX).toInt(),
            0,
            (startX + lockWidth + xaxis * 10 + startOffsetX).toInt(),
            mHeight
        )//每次锁定两个窗口+10个格子范围
        val canvas = mHolder.lockCanvas(lockRect)//1/10的窗口大小刷新
        canvas?.let {
            it.drawColor(Color.WHITE)
            val canvas1 = drawWave0(it, data)
            // drawWave0 may already have posted the first canvas on wrap and returns the newly
            // locked one, so only the returned canvas is posted here.
            canvas1?.let { mHolder.unlockCanvasAndPost(it) }
        }
    }

    /**
     * 画一段12导联波形
     */
    private fun drawWave0(canvas: Canvas, data: SparseArray<List<Int>>): Canvas? {
        // The grid is drawn in full canvas coordinates, but only the locked strip actually
        // changes.
        drawBackground(canvas)
        var canvas1: Canvas? = canvas
        for (j in 0 until 10) {
            // startX1 keeps the previous x so that each segment runs from the old sample to the
            // new one.
            val startX1 = (startX)
            this.startX += xaxis//每次重置点坐标
            for (i in 0..11) {
                // Lead i's baseline minus the scaled sample, so positive values go up the screen.
                val curYPos = (getBaseLineHeight(i) - data[i][j] * range)//基线高度减去数据值乘以Y轴比例
                if (startY[i] != -1f) {//更新后的值，-1表示是新数据
                    canvas1?.drawLine(
                        startX1 + startOffsetX,
                        startY[i],
                        startX + startOffsetX,
                        curYPos,
                        mPathPaint
                    )//窗口起点位置加上宽度，x当前点
                }
                startY.put(i, curYPos)//线更新后，替换旧值
            }
            // On wrap, the canvas drawn so far is posted and a fresh strip at x = 0 is locked with
            // its grid redrawn; startY is kept, so the next segment joins from the right edge's y.
            if (startX >= mWidth) {
                startX = 0f
                holder.unlockCanvasAndPost(canvas)
                lockRect.set(
                    (startX + startOffsetX).toInt(),
                    0,
                    (startX + lockWidth + xaxis * 10 + startOffsetX).toInt(),
                    mHeight
                )//每次锁定两个窗口+10个格子范围
                canvas1 = mHolder.lockCanvas(lockRect)//1/10的窗口大小刷新
                canvas1?.let {
                    drawBackground(it)
                }
            }
        }
        return canvas1
    }

    /**
     * 完整波型拍片数量
     */
    val pianduanCounts: Int
        get() = (((2 * (mWidth + startOffsetX) - startOffsetX) / lockWidth).toInt())

    /**
     * 需要打印的大图异步绘制
     */
    val pianduanDatas: ArrayBlockingQueue<SparseArray<List<Int>>>
        get() = ecgDatasToImg

    /**
     * 获取部分帧的bmp数据
     */
    fun createPartBitmap(): Bitmap? {
        // Returns null until the ring holds at least pianduanCounts-1 packets.
        if (ecgDatasToImg.size < pianduanCounts - 1) {
            return null
        }
        //下面是界面绘图代码
        val w = 2 * (mWidth + startOffsetX)
        val h = mHeight
        val bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565)//创建位图
        val cs = Canvas(bitmap)//创建布
        drawBackground(cs, w, h, true)//执行绘制
        drawTitle(cs, h)
        drawBitmap(cs)//绘制数据
        return bitmap
    }

    private fun drawBitmap(canvas: Canvas) {
        var startX1 = 0f
        isDrawPartBitmap = true
        val bitmapStartY = SparseArray<Float>()
        for (i in 0..11) {
            bitmapStartY.put(i, -1f)
        }
        // Kotlin's Iterable.take(n) copies the first n packets in queue order without removing
        // them, so the ring is left intact for later calls.
        for (datas in ecgDatasToImg.take(ecgDatasToImg.size)) {
            for (p in 0 until 10) {
                // Unlike the live sweep, x never wraps here, so the packets are laid out end to
                // end across the wide bitmap.
                val startX2 = startX1 + xaxis//每次重置点坐标
                for (k in 0..11) {
                    val curYPos = (getBaseLineHeight(k) - datas[k][p] * range)//基线高度减去数据值乘以Y轴比例
                    if (bitmapStartY[k] != -1f) {//更新后的值，-1表示是新数据
                        canvas.drawLine(
                            startX1 + startOffsetX,
                            bitmapStartY[k],
                            startX2 + startOffsetX,
                            curYPos,
                            mPathPaint
                        )//窗口起点位置加上宽度，x当前点
                    }
                    bitmapStartY.put(k, curYPos)//线更新后，替换旧值
                }
                startX1 = startX2
            }
        }
        isDrawPartBitmap = false
    }

    /**
     * 画网格
     * 用于动态绘制
     */
    private fun drawBackground(canvas: Canvas, bgWidth: Int = mWidth + startOffsetX, bgHeight: Int = mHeight, isDrawPart: Boolean = false) {
        canvas.drawColor(Color.WHITE)
        // Cell count rounded to nearest; the loop runs 0..count inclusive, so 1080/39.37 ≈ 27.4
        // gives 28 columns, the last possibly past the edge.
        val swingCntX = (0 + bgWidth / mXGridWidth + 0.5f).toInt()   //cnt格数  mWidth像素宽度 mXGridWidth格子宽度 计算要画几个格子
        val swingCntY = (0 + bgHeight / mYGridWidth + 0.5f).toInt()
        //画列 精度 = 格子宽度 / 5 ,第一格格子宽度 / 5列
        if (swingCntX >= 0) {
            for (i in 0..swingCntX) { //均分绘制 纵向循环 从0开始横向便宜 i
                //画5条线
                if (!isDrawPart) {
                    // Each cell gets 5 lines spaced a fifth of a cell apart, with the first one
                    // thicker so cell borders stand out.
                    for (j in 0..4) {
                        if (j == 0) {//加粗
                            mbgPaint.strokeWidth = 2f
                        } else {
                            mbgPaint.strokeWidth = 1f
                        }
                        //x轴 坐标 单位步数 每隔列  纵向画5条
                        val mTxa = (i * mXGridWidth + mXGridWidth / 5 * j)
                        //开始绘制
                        canvas.drawLine(mTxa, 0f, mTxa, bgHeight.toFloat(), mbgPaint)//竖线,初始x坐标,y坐标,初始x纵向,结束高度
                    }
                } else {
                    // In bitmap mode only cell borders are drawn; the horizontal loop below reuses
                    // this 2f width because it sets none of its own.
                    mbgPaint.strokeWidth = 2f
                    canvas.drawLine((i * mXGridWidth), 0f, (i * mXGridWidth),//竖线
                        bgHeight.toFloat(), mbgPaint)
                }
            }
        }

        if (swingCntY >= 0) {
            for (i in 0..swingCntY) {
                //画5条线
                if (!isDrawPart) {
                    for (j in 0..4) {
                        if (j == 0) {
                            mbgPaint.strokeWidth = 2f
                        } else {
                            mbgPaint.strokeWidth = 1f
                        }
                        //y轴
                        val mTxb = (i * mYGridWidth + mYGridWidth / 5 * j)
                        canvas.drawLine(0f, mTxb, bgWidth.toFloat(), mTxb, mbgPaint)//网格线横线
                    }
                }else{
                    canvas.drawLine(0f, i * mYGridWidth, bgWidth.toFloat(), (i * mYGridWidth),  mbgPaint)
                }
            }
        }
    }

    private fun drawTitle(canvas: Canvas, mBgHeight: Int = mHeight) {
        for (i in 0..11) {
            val baseLineHeight = getBaseLineHeight(i, mBgHeight)
            val text = getText(i)
            val tx = mTitlePaint.measureText(text)//title的宽度
            // Half of |ascent+descent| is added to the baseline so that the label sits roughly
            // centred vertically on it.
            val fontTotalHeight = Math.abs(mTitlePaint.ascent() + mTitlePaint.descent())// 计算字体高度
            // x centres the label inside the title margin to the left of the trace.
            canvas.drawText(text, (startOffsetX - tx) / 2, baseLineHeight + fontTotalHeight / 2, mTitlePaint)
        }
    }

    /**
     * 获取基线线高度 0-11
     */
    fun getBaseLineHeight(key: Int, bgHeight: Int = mHeight): Float {
        // The height is split into 12 equal bands with integer division first; bgHeight 1200 gives
        // 100, so lead 0 sits at 50 and lead 11 at 1150.
        val sumHeight = bgHeight / 12 * 1f
        return sumHeight * (key + 1) - sumHeight / 2
    }

    fun clearDraw() {
        var canvas: Canvas? = null
        try {
            canvas = mHolder.lockCanvas(null)
            canvas.drawColor(Color.WHITE)
            // SRC mode replaces the pixels with transparent instead of blending, before the grid
            // and titles are repainted.
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.SRC)
            drawBackground(canvas)
            drawTitle(canvas)
        } catch (e: Exception) {
            // 绘制失败时忽略，仍释放画布
        } finally {
            if (canvas != null) {
                mHolder.unlockCanvasAndPost(canvas)
            }
        }
    }

    fun startThread() {
        // Old packets and trace state are dropped so that a new sweep starts at x = 0 with no line
        // from stale points.
        ecgDatas.clear()
        startY.clear()
        startX = 0f
        for (i in 0..11) {
            startY.put(i, -1f)
        }
        isDraw = true
        thread = Thread(drawRunnable)
        thread?.start()
    }

    fun stopThread() {
        isDraw = false
        for (i in 0..11) {
            startY.put(i, -1f)
        }
        ecgDatas.clear()
        ecgDatasToImg.clear()

        // This wakes the thread if it is blocked in take; the loop then exits because isDraw is
        // false.
        thread?.interrupt()
    }

    fun addData(ecg: SparseArray<List<Int>>) {
        // Data that arrives while drawing is stopped is discarded from both queues.
        if (isDraw) {
            ecgDatas.add(ecg)
            // When the ring is full, offer fails; the oldest packet is dropped and the new one is
            // added, keeping the newest pianduanCounts packets.
            if (!ecgDatasToImg.offer(ecg)) {
                ecgDatasToImg.poll()
                ecgDatasToImg.offer(ecg)
            }
        }
    }

    private fun getText(index: Int): String {
        return when (index) {
            0 -> "I"
            1 -> "II"
            2 -> "III"
            3 -> "avR"
            4 -> "avL"
            5 -> "avF"
            6 -> "V1"
            7 -> "V2"
            8 -> "V3"
            9 -> "V4"
            10 -> "V5"
            else -> "V6"
        }
    }

}
