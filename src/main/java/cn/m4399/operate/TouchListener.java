/*
 * Maps channel result codes to outward codes: 103000 becomes 0, 200020 becomes 80200, and 0
 * becomes the caller's default.
 */
package cn.m4399.operate;

class TouchListener {
    // 抛掉中间状态码 103000
    final static int CODE_103000 = 103000;
    final static int CODE_200020 = 200020;

    /**
     * 映射
     *
     * @param code        渠道自定义代码
     * @param defaultCode code 为 0 时返回 defaultCode
     * @return 返回外部 code
     */
    static int mapCode(int code, int defaultCode) {
        // The branches are exclusive, so mapCode(103000, 5) gives 0, not 5, while mapCode(0, 5)
        // gives 5 and mapCode(7, 5) gives 7.
        if (code == CODE_103000) {
            code = 0;
        } else if (code == CODE_200020) {
            code = 80200;
        } else if (code == 0) {
            code = defaultCode;
        }
        return code;
    }
}
