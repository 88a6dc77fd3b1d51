package com.daltario.ecg.ui.heartcheck.ecg

import android.app.Activity
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.Rect
import android.util.AttributeSet
import android.util.DisplayMetrics
import android.view.SurfaceHolder
import android.view.SurfaceView
import java.util.concurrent.LinkedBlockingQueue

/**
 * Draws the trace on a background thread, 10 samples per queued chunk, left to right, and wraps to
 * the left edge when the pen passes the view width.
 */
class EcgSurfaceMiniView  @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0, defStyleRes:Int = 0)
    : SurfaceView(context,
    attrs,
    defStyleAttr,
    defStyleRes), SurfaceHolder.Callback {

    override fun surfaceCreated(holder: SurfaceHolder) {
        val mCanvas = holder.lockCanvas()
        drawBackground(mCanvas)
        holder.unlockCanvasAndPost(mCanvas)

        startThread()
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
    }

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        isDraw = false
        thread?.interrupt()
    }

    private val mHolder by lazy {
        holder
    }
    // 初始化画笔
    private lateinit var mPathPaint: Paint
    private val xSpeed: Float = 25f // 走纸速度:默认25mm/s 或者50mm/s
    private val sampleRate: Double = 12.5 //采样率

    private val scaleValue: Int = 2 // 信号缩放倍数 不然画布显示不全 当屏幕分辨率高 那么给大点数 让信号缩小一点
    private val mv1: Int = 3450 // 1mv = 1单位  那么 10 = 10mv x轴默认没tick=10mv

    private val lockRect: Rect = Rect()

    private val ecgDatas = LinkedBlockingQueue<List<Int>>()

    // 从队列中取数据并绘制的线程
    private var thread : Thread?= null
    // 采用异步线程渲染波形
    
    private var range: Float = 0f // 计量单位:px/unit(个)
    private var mm1xPx: Float = 0f // 1mm转换成px值
    private var mm1yPx: Float = 0f
    private var xaxis: Float = 0f //x轴点的间隔数据 px/unit(1个点) 走纸速度:25mm/秒
    private var mWidth: Int = 0 //绘图区域宽
    private var mHeight: Int = 0 //绘图区域高
    private var startX: Float = 0f // 记录初始位置的X坐标值
    private var startY: Float = -1F // 记录前一次Y坐标轴的值
    /**
     * This is written on the UI thread and read by the draw thread.
     */
    @Volatile private var isDraw:Boolean = false
    private var lockWidth:Float = 0f
    init {
        initView()
    }

    private fun initView() {

        mHolder.addCallback(this)
        setBackgroundColor(Color.TRANSPARENT)
        mHolder.setFormat(PixelFormat.TRANSLUCENT) // 透明背景

        isFocusable = true
        isFocusableInTouchMode = true
        keepScreenOn = true
        val dm = DisplayMetrics()
        //获取手机屏幕信息
        (context as Activity).windowManager.defaultDisplay.getRealMetrics(dm)
        //屏幕密度
        //英寸上的物理像素
        // 1英寸=25.4mm
        val xppi: Float = dm.xdpi // 1英寸=多少个像素
        val yppi: Float = dm.ydpi // 1英寸=多少个像素
        // 一般手机是160px/1英寸 也就是一英寸不是160个像素点值
        // 所以没有固定值  需要自己算

        mm1xPx = (xppi / 25.4f) // 1mm=多少个像素点
        mm1yPx = (yppi / 25.4f) // 1mm=多少个像素点

        // Pixels per sample unit: 10 mm scaled down by scaleValue spans mv1 units. At 440 dpi that
        // is 17.32 px/mm, times 10 is 173.2, halved is 86.6, and divided by 3450 gives about 0.025
        // px per unit.
        range = ((mm1yPx * 10f) /scaleValue)/ (mv1) // 波形缩放系数: 1mv = 多少个像素点
        // Pixels per sample: 25 / 125 = 0.2 mm, then times px/mm and halved. At 440 dpi that is
        // about 1.73 px, or about 17.3 px per 10-sample chunk.
        xaxis = (xSpeed / (sampleRate * 10) * mm1xPx/scaleValue).toFloat() // x轴的间隔
        lockWidth = xaxis*10
        mPathPaint = Paint()
        mPathPaint.strokeWidth=3f
        mPathPaint.style = Paint.Style.STROKE
        mPathPaint.isAntiAlias = true
        mPathPaint.isDither = true
        mPathPaint.strokeCap = Paint.Cap.ROUND
        mPathPaint.strokeJoin = Paint.Join.ROUND
        mPathPaint.color = Color.rgb(0x13,0x77,0xff)
    }

    /**
     * 获取尺寸改变后 的宽和高
     */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        println("width:${w} height:${h}")
        mWidth = w
        mHeight = h
        super.onSizeChanged(w, h, oldw, oldh)
    }


    /**
     * 更新心电数据
     */
    private val drawRunnable = Runnable {
        while (isDraw) {
            try {
                // Checking the size first means take() never waits. An empty queue makes the loop
                // test again at once.
                if (ecgDatas.size > 0) {
                    val ecgData = ecgDatas.take()
                    startDrawWave(ecgData)
                }
            } catch (e: InterruptedException) {
                stopThread()
                e.printStackTrace()
            }

        }
    }


    private fun startDrawWave(ecgBuffer: List<Int>) {
        val mCanvas:Canvas
        // The dirty rect covers this chunk plus one chunk ahead, so the background fill erases the
        // old trace just ahead of the pen.
        lockRect.set(startX.toInt(), 0, (startX+lockWidth+xaxis*10).toInt(), mHeight)
        val canvas1 = mHolder.lockCanvas(lockRect)
        if (canvas1!=null){
            canvas1.drawColor(BG_COLOR)
            mCanvas = drawWave0(canvas1,ecgBuffer)?:return
            mHolder.unlockCanvasAndPost(mCanvas)
        }
    }

    /**
     * 画波形
     */
    private fun drawWave0(mCanvas: Canvas,ecgBuffer: List<Int>):Canvas? {

        drawBackground(mCanvas)
        var mCanvas1:Canvas? = mCanvas
        for (i in 0 until 10) {
            //每次绘制10个点, 相邻两点之间画直线
            val lastX = startX
            startX += xaxis
            // The buffer must hold at least 10 values. Fewer values throw an exception that is not
            // caught here, and extra values are ignored.
            val stopY = getBaseLineHeight() - (ecgBuffer[i] * range)//通过控件基准线高度-步进高度计算出新Y值
            // A startY of -1 means there is no previous point yet, so the first sample after a
            // start only sets the Y value.
            if (startY != -1f && mCanvas1 != null) {
                mCanvas1.drawLine(lastX, startY, startX, stopY, mPathPaint)
            }
            startY = stopY
            if (startX >= mWidth) {
                startX = 0f
                // If the new lock fails, the rest of the chunk is not drawn and null is returned,
                // so nothing is posted.
                holder.unlockCanvasAndPost(mCanvas)
                lockRect.set(startX.toInt(), 0, (startX+lockWidth+xaxis*10).toInt(), mHeight)
                mCanvas1 =mHolder.lockCanvas(lockRect)
                if (mCanvas1!=null){
                    drawBackground(mCanvas1)
                }
            }
        }
        return mCanvas1
    }

    private val BG_COLOR = -0xc0801
    private fun drawBackground(mCanvas: Canvas)
    {
        mCanvas.drawColor(BG_COLOR)
    }

    private fun getBaseLineHeight(): Float {
        return (mHeight / 2).toFloat()
    }

    /**
     * 开始心电图绘制线程
     * */
    fun startThread() {
        // Clears leftover chunks and resets the pen to the left edge before the thread starts.
        ecgDatas.clear()
        thread = Thread(drawRunnable)
        startY = -1F
        startX = 0f
        isDraw = true
        thread!!.start()
    }

    /**
     * 停止心电图绘制线程
     * */
    fun stopThread() {
        isDraw = false
        startY = -1F
        ecgDatas.clear()
        thread?.interrupt()
    }

    /**
     * 添加心电数据
     * */
    fun addData(ecg: List<Int>) {
        // Chunks that arrive while not drawing are dropped.
        if (isDraw) {
            ecgDatas.add(ecg)
        }
    }
}
