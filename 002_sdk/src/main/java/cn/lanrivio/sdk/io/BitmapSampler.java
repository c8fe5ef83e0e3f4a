/*
 * Picks decode dimensions for a large image so the decoded bitmap stays within a memory budget.
 * calculateScaledSize first gets a sample size from the aspect ratio and the long side. It then
 * keeps doubling that size until width × height × 4 bytes fits under the smaller of the current
 * heap total and 100 MB, and returns the divided width and height.
 */
package cn.lanrivio.sdk.io;

/**
 * 计算图片解码尺寸，防止 OOM
 */
public final class BitmapSampler {

    public static final BitmapSampler INSTANCE = new BitmapSampler();

    private BitmapSampler() {}

    // 根据图片宽高比例大小，计算采样率
    private int calculateInSampleSize(int bitmapWidth, int bitmapHeight) {
        int sampleSize = 1;
        int width = bitmapWidth;
        int height = bitmapHeight;
        // 如果宽度或者高度为奇数，则进行加 1 调整，确保它们为偶数，这是为了后续计算中方便处理。
        if (width % 2 == 1) {
            width += 1;
        }
        if (height % 2 == 1) {
            height += 1;
        }

        // 基准边长 1280
        int maxLong = 1280;

        // 计算长边与短边
        int longSide = Math.max(width, height);
        int shortSide = Math.min(width, height);

        // 短边与长边之比
        float scale = ((float) shortSide / longSide);

        // 宽高比介于 1:1 与 16:9 之间时，根据长边选择压缩比
        if (scale <= 1 && scale > 0.5625) {
            // Example: 3000×2000 gives scale 0.667 and a long side of 3000, so the sample size is
            // 2.
            if (longSide < 1664) {
                sampleSize =  1;
            } else if (longSide < 4990) {
                sampleSize = 2;
            } else if (longSide >= 4990 && longSide < 10240) {
                sampleSize = 4;
            } else {
                sampleSize = longSide / maxLong;
            }
        } else if (scale <= 0.5625 && scale > 0.5) {
            sampleSize = longSide / maxLong;
            if (sampleSize == 0) {
                sampleSize = 1;
            }
        } else {
            // Example: 4000×1000 gives scale 0.25 and targetRatio 5120, and ceil(4000 / 5120)
            // gives a sample size of 1.
            double targetRatio = maxLong / (double) scale;
            sampleSize = (int) Math.ceil(longSide / targetRatio);
        }
        return sampleSize;
    }

    // 确保 bitmap 要在可用内存范围内
    // 取当前堆内存总量，上限为100MB

    private long getMemoryBudget() {
        long total = Runtime.getRuntime().totalMemory(); // 获取当前堆内存总量
        return Math.min(total, 100*1024*1024);  // 设置最大内存上限为100MB
    }

    /**
     *
     * @param outWidth  原始图片宽度
     * @param outHeight 原始图片高度
     * @return  调整后的图片尺寸 [width, height]
     */
    public int[] calculateScaledSize(int outWidth, int outHeight) { // 默认 -1, -1
        // Rejected only when both sides are zero, and returns -1, -1.
        if(outWidth == 0 && outHeight == 0) {
            return new int[] {-1, -1};
        }

        int width = -1;
        int height = -1;
        int inSampleSize = calculateInSampleSize(outWidth, outHeight);
        boolean fits = false;
        long memoryBudget = getMemoryBudget();

        // 按 ARGB_8888 每像素 4 字节估算，超出预算则采样率翻倍
        while (!fits) {
            width = outWidth / inSampleSize;
            height = outHeight / inSampleSize;
            long requiredMemory = width * height * 4;
            if (requiredMemory > memoryBudget) {
                inSampleSize *= 2;
            } else {
                fits = true;
            }
        }

        return new int[]{width, height};

    }
}
