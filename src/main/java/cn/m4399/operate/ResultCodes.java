package cn.m4399.operate;

/**
 * Carrier SDK result codes: the China Mobile success code 103000 reads as 0, a missing code as the
 * given failure.
 */
class ResultCodes {
    static int normalize(int code, int failure) {
        return code == 103000 ? 0 : code == 0 ? failure : code;
    }
}
