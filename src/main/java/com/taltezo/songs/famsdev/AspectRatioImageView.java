/*
 * Sizes an ImageView from its drawable's intrinsic aspect ratio. The constructor reads the fit
 * flags, an ancestor id and width and height ratios from XML attributes. onMeasure first works out
 * the content area the specs allow and can shrink it to a fraction of a chosen ancestor's size. It
 * then fills the width, the height, or the largest box that fits both, and passes EXACTLY specs to
 * ImageView. With no drawable, no flag set or no usable intrinsic size, ImageView measures
 * normally.
 */
package com.taltezo.songs.famsdev;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

// Size-adjusts relative to an image's true aspect ratio
public class AspectRatioImageView extends ImageView {
    /**
     * When only this is set, the width spec is kept and the height follows from the drawable's
     * ratio; with fitHeight also set, the image is scaled to fit inside both.
     */
    private final boolean fitWidth;
    private final boolean fitHeight;
    /**
     * -1, the default, turns off the ancestor cap in onMeasure.
     */
    private final int parentId;
    private final double widthRatio; // Factor applied to the parent's width
    private final double heightRatio; // Factor applied to the parent's height
  
    public AspectRatioImageView(Context c, AttributeSet attrs) {
        // Delegates with defStyle 0, so only the XML attributes and theme supply values.
        this(c, attrs, 0);
    }
    
    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        
        TypedArray arr = context.obtainStyledAttributes(
                                attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        
        // Bit 0x1 of the fit flags matches the width, bit 0x2 the height
        fitWidth = (arr.getInt(R.styleable.AspectRatioImageView_fitFlags, 0) & 1) == 1;
        fitHeight = (arr.getInt(R.styleable.AspectRatioImageView_fitFlags, 0) & 2) == 2;
        parentId = arr.getResourceId(R.styleable.AspectRatioImageView_parentId, -1);
        widthRatio = arr.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        heightRatio = arr.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
        
        // Must come after every attribute read, because the TypedArray is handed back to the
        // framework here.
        arr.recycle();
    }
    
    @Override
    protected void onMeasure(final int widthMeasureSpec,
            final int heightMeasureSpec) {
        final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        final int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        // Padding is taken off before scaling and added back to the final size, so the ratio
        // applies to the content area only.
        int hPadding = getPaddingLeft() + getPaddingRight();
        int vPadding = getPaddingTop() + getPaddingBottom();
        double easyWidth = MeasureSpec.getSize(widthMeasureSpec) - hPadding;
        double easyHeight = MeasureSpec.getSize(heightMeasureSpec) - vPadding;
        
        // If view has a height or width ratio to its parent, adjust dimensions to not exceed its bounds
        if(!(parentId == -1)) {
            // With both ratios at their 1.0 default, the ancestor is never looked up, even when
            // parentId is set.
            if(widthRatio != 1.0 || heightRatio != 1.0) {
                View parent = (View) getParent();
                
                // Walks up the ancestors until the id matches; it stops at a parent that is not a
                // View, such as the view root.
                while(!(parent == null)) {
                    if(parent.getId() == parentId) {
                        ViewGroup.LayoutParams params = parent.getLayoutParams();
                        
                        if(!(params == null)) {
                            // A fixed positive layout width wins; MATCH_PARENT and WRAP_CONTENT
                            // are negative, so the ancestor's last measured width is used instead.
                            double parentWidth = params.width > 0 ? params.width: parent.getMeasuredWidth();
                            // For example, a 1000 px ancestor, widthRatio 0.5 and 20 px of padding
                            // give a 480 px cap on the content width.
                            double parentPadWidth = parentWidth * widthRatio - hPadding;
                            double parentHeight = params.height > 0 ? params.height: parent.getMeasuredHeight();
                            double parentPadHeight = parentHeight * heightRatio - vPadding;
                            
                            // The cap only shrinks the space; a non-positive cap, such as an
                            // unmeasured ancestor, is ignored.
                            if(parentPadWidth > 0 && easyWidth > parentPadWidth)
                                easyWidth = parentPadWidth;
                            
                            if(parentPadHeight > 0 && easyHeight > parentPadHeight)
                                easyHeight = parentPadHeight;
                        }
                        // Stops at the first matching ancestor even when it has no layout params.
                        break;
                    } else
                        parent = parent.getParent() instanceof View ? (View) parent.getParent() : null;
                }
            }
        }
        
        Drawable d = getDrawable();
        
        if (d != null) {
            if (fitWidth && fitHeight) {
                double dImageWidth = (double) d.getIntrinsicWidth();
                double dImageHeight = (double) d.getIntrinsicHeight();
                
                if (dImageWidth > 0 && dImageHeight > 0) {
                    // Math.abs keeps the scale positive when padding exceeds the spec size and
                    // leaves a negative space.
                    double widthScale = Math.abs(easyWidth / dImageWidth);
                    double heightScale = Math.abs(easyHeight / dImageHeight);
                    // The smaller scale keeps both sides inside the space: a 400x300 space and a
                    // 200x100 image give scales 2 and 3, so ratio 2 yields 400x200 plus padding.
                    double ratio = Math.min(widthScale, heightScale);
                    // Adding 0.5 before the int cast rounds the non-negative size to the nearest
                    // pixel.
                    int width = (int)((dImageWidth * ratio) + 0.5) + hPadding;
                    int height = (int)((dImageHeight * ratio) + 0.5) + vPadding;
                    
                    super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
                } else {
                    // Drawables without a size, which report -1, fall back to ImageView's own
                    // measuring.
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
                
            } else if (fitWidth) {
                double dImageWidth = (double) d.getIntrinsicWidth();
                
                if (dImageWidth > 0) {
                    double dImageHeight = (double) d.getIntrinsicHeight();
                    // Height follows the width: 300 px of content width and a 600x400 image give
                    // 300*400/600 = 200 px.
                    double ratio = easyWidth * dImageHeight / dImageWidth;
                    
                    super.onMeasure(widthMeasureSpec, 
                                    MeasureSpec.makeMeasureSpec((int)(ratio + 0.5) + vPadding, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec,heightMeasureSpec);
                }
                
            } else if (fitHeight) {
                double dImageHeight = (double) d.getIntrinsicHeight();
                
                if (dImageHeight > 0) {
                    double dImageWidth = (double) d.getIntrinsicWidth();
                    // The mirror of the width case: 200 px of content height and a 600x400 image
                    // give 200*600/400 = 300 px.
                    double ratio = easyHeight * dImageWidth / dImageHeight;
                    
                    super.onMeasure(MeasureSpec.makeMeasureSpec((int)(ratio + 0.5) + hPadding, MeasureSpec.EXACTLY),
                                    heightMeasureSpec);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
                
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
            
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
