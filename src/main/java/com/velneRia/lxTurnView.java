/*
 * Draws a steering indicator: a wheel icon in the centre with eight wedge segments on each side,
 * lit according to setValue in the range -1 to 1. A positive value lights the left row and tilts
 * the icon -45 degrees; a negative value lights the right row and tilts it 45. setLayoutParams
 * works out the geometry once exact sizes arrive, and dispatchDraw paints the wedges before the
 * children, so the labels and icon sit on top.
 */
package com.velneRia;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.mjx.blecar.R;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import unnamed.ViewFactory;

//转向盘视图
public class lxTurnView extends FrameLayout
{
    private static final String TAG = "lxTurnView";
    private Context context = null;
    private TextView leftLabel = null;
    private TextView rightLabel = null;
    private ImageView steeringIcon = null;
    /**
     * Width and height stay 0 until exact layout params arrive, so wedges drawn before then
     * collapse to points.
     */
    private float width = 0;
    private float height = 0;

    //图标尺寸
    private float size = 0;
    //楔形高度
    private float wedgeHeight = 0;
    //步长
    private float step = 0;
    //文字行高
    private float labelHeight = 0;
    //值：-1.0~1.0
    private float value = 0;

    /**
     * Paint and path are reused on every draw, so drawing allocates nothing new.
     */
    private final Paint paint = new Paint();
    //缓存路径
    private final Path path = new Path();

    // 当前绘制坐标
    private float penX = 0;
    /**
     * penX and penY serve only as scratch coordinates inside drawWedge.
     */
    private float penY = 0;
    //当前方向
    private float direction = 1.0f;

    // 8种颜色数组
    private final int[] colors =
    {
        0xFFDDED00, 0xFFDDED00,   // 0-1
        0xFFFDCE00, 0xFFFDCE00,   // 2-3
        0xFFF84B2C, 0xFFF84B2C,   // 4-5
        0xFFB60005, 0xFFB60005    // 6-7
    };

    //初始化
    private void initViews(@NonNull Context context)
    {
        // The L label, R label and icon are added in that order, so the icon is drawn over the
        // labels.
        this.context = context;
        //L标签
        leftLabel = ViewFactory.createTextView(context, this, "L", -1, -1, null);
        //R标签
        rightLabel = ViewFactory.createTextView(this.context, this, "R", -1, 1, null);
        //方向盘图标
        steeringIcon = ViewFactory.createImage(this.context, this, R.mipmap.steering_icon, true);
    }

    /**
     * 绘制单个楔形
     * @param canvas 画布
     * @param forward true:右侧, false:左侧
     * @param index 楔形索引
     * @param litRatio 点亮比例(0~1)
     */
    public void drawWedge(Canvas canvas, boolean forward, int index, float litRatio)
    {
        //1.计算当前起点坐标
        //forward=true:右侧，=false:左侧
        direction = forward ? 1.0f : -1.0f;
        // Example with W = 440 and H = 110: size 110, wedgeHeight 15, step = ((440 - 110) / 2 -
        // 15) / 8 = 18.75; right wedge 0 starts at 275 and wedge 7 at 406.25, and its top-outer
        // corner reaches 406.25 + 16.875 + 15 ≈ 438.1, inside the 440 width.
        penX = width / 2 + (size / 2 + step * index) * direction;
        // The wedge's bottom edge sits half a wedge height below the vertical centre, so the shape
        // is vertically centred.
        penY = height / 2 + wedgeHeight / 2;

        // 2. 构建路径
        path.reset();
        //起点
        path.moveTo(penX, penY);

        //水平
        penX += step * 0.9f * direction;
        path.lineTo(penX, penY);

        //斜向上
        penX += wedgeHeight * direction;
        penY -= wedgeHeight;
        // Moving outward and up by wedgeHeight tilts the shape into a parallelogram leaning away
        // from the icon.
        path.lineTo(penX, penY);

        //水平返回
        penX -= step * 0.9f * direction;
        path.lineTo(penX, penY);

        //闭合
        path.close();

        //3.设置绘制参数
        paint.setColor(litRatio * colors.length > index ? colors[index % colors.length] : 0xFF454545);
        // In the colour set just above, a wedge is lit when litRatio * 8 > index: a value of 0.5
        // gives 4, lighting wedges 0 to 3 on that side, while the rest are dark grey.
        paint.setShader(null);
        //防锯齿
        paint.setAntiAlias(true);
        paint.setStrokeWidth(0);
        paint.setStyle(Paint.Style.FILL);
        //4. 绘制到画布
        canvas.drawPath(path, paint);
    }

    /**
     * 分发绘制事件：
     * 先绘制楔形，再绘制子视图
     *
     * @param canvas 画布
     */
    @Override
    public void dispatchDraw(Canvas canvas)
    {
        // Only one side can be lit at a time, because each side takes its ratio from one sign of
        // value and 0 otherwise.
        for (int i = 0; i < colors.length; i++)
        {
            float leftLit = value > 0 ? value : 0;
            //左
            drawWedge(canvas, false, i, leftLit);
            float rightLit = value < 0 ? -value : 0;
            //右
            drawWedge(canvas, true, i, rightLit);
        }

        // Children are drawn after the wedges, so they appear on top.
        super.dispatchDraw(canvas);
    }

    @Override
    public void setLayoutParams(ViewGroup.LayoutParams params)
    {
        // Sizes are read before super so the same values drive both the stored params and the
        // geometry below.
        final float W = params.width;
        final float H = params.height;

        // Negative sizes (MATCH_PARENT or WRAP_CONTENT) are stored but lay out no children.
        super.setLayoutParams(params);
        if (W < 0 || H < 0) return;

        width = W;
        height = H;
        //圆形盘
        size = H;

        // With H = 110, wedgeHeight is 15 and labelHeight about 47, so the label text is about 28
        // px.
        wedgeHeight = H * 0.13636364f;
        //步长
        step = ((W - H) / 2 - wedgeHeight) / colors.length;

        //绘制L尺寸
        labelHeight = H * 0.42727274f;

        //左标签
        float offset = wedgeHeight * 0.4f;
        leftLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, labelHeight * 0.6f);
        // Both labels get the same frame across the full width, inset by offset at each side.
        ViewFactory.setFrame(offset, 0, W - offset * 2, labelHeight, leftLabel);

        //右标签
        rightLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, labelHeight * 0.6f);
        ViewFactory.setFrame(offset, 0, W - offset * 2, labelHeight, rightLabel);

        //# 图标位置
        ViewFactory.setFrame((W - size) / 2, 0, size, size, steeringIcon);
    }

    /**
     * 设置转向值
     *
     * @param val 值（-1.0~1.0)
     */
    public void setValue(float val)
    {
        // Out-of-range input is clamped, so 1.7 becomes 1.0 and lights all eight wedges.
        if (val > 1.0F)//大于边界的取边界值
        {
            val = 1.0F;
        }
        else if (val < -1.0F)
        {
            val = -1.0F;
        }

        // Stored before the redraw request so the next dispatchDraw reads the new value;
        // postInvalidate can also be called from a non-UI thread.
        value = val;

        //设置图标旋转
        steeringIcon.setRotation(value > 0 ? -45 : value < 0 ? 45 : 0);

        // 异步刷新：唤醒视图
        postInvalidate();
    }

    /**
     * Each constructor creates the child views; sizing waits for setLayoutParams.
     */
    public lxTurnView(@NonNull Context context)
    {
        super(context);
        initViews(context);
    }

    public lxTurnView(@NonNull Context context, @Nullable AttributeSet attrs)
    {
        super(context, attrs);
        initViews(context);
    }

    public lxTurnView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }
}
