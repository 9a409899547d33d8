package kr.co.elvotra.ngtp;

public interface NGTPCallback {

    public static final int SUCCESS_RESULT_INIT_BY_PASS     = 1001;     // 초기화 통과
    public static final int SUCCESS_RESULT_AUTH_TRUE        = 1002;     // 사용자 계정이 인증됨
    public static final int SUCCESS_RESULT_AUTH_FAIL        = 1003;     // 인증 거부

    public static final int CODE_DEVICE  = 3002;
    public static final int CODE_KEY     = 3001;

    public static final int ERROR_REQUET_FAIL                   = 2005; // 요청 실패
    public static final int ERROR_ENCRYPT_EMPTY                 = 2006;
    public static final int ERROR_LOGIN_KEY_EMPTY               = 2007; // 로그인 키값 없음
    public static final int ERROR_RSA_PUBLI_KEY_EXCEPTION       = 2004;
    public static final int ERROR_RESULT_CODE_FAIL              = 2003; // 응답 결과 코드 실패
    public static final int ERROR_NOT_RESULT_INIT               = 2002; // 응답이 없음. for init
    public static final int ERROR_NOT_RESULT_AUTH               = 2001; // 응답이 없음. for auth
    public static final int ERROR_LOGIN_KEY_SIZE               = 2008;


    public void allow(int code);
    public void dontAllow(int code);

    public void applicationError(int code);


}
