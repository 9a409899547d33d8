package com.callalin.ngsx.blackvari;

/**
 * 블랙바리 정보 클래스. Holder that NgsX hands out through getBlackVari; NgsX itself reads
 * nothing from it.
 */
public class BlackVari {
}
