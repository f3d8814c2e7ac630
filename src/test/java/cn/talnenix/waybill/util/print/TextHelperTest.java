package cn.talnenix.waybill.util.print;

import static org.junit.Assert.assertEquals;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;

public class TextHelperTest {

    @Test
    public void dateIsTodayAsYearMonthDay() {
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date()), TextHelper.currentTimeconvertDate());
    }

    @Test
    public void goodsNameLongerThanSixIsCut() {
        assertEquals("办公用品打印…", TextHelper.handlerTextLength("办公用品打印纸"));
        assertEquals("办公用品打印", TextHelper.handlerTextLength("办公用品打印"));
        assertEquals("", TextHelper.handlerTextLength(null));
    }

    @Test
    public void cityIsTrimmedAndNullSafe() {
        assertEquals("北京市", TextHelper.handlerTxtCity(" 北京市 "));
        assertEquals("", TextHelper.handlerTxtCity(null));
    }

    @Test
    public void barcodeCaptionIsGroupsOfFour() {
        assertEquals("2026 1217 0010 001", TextHelper.handlerText("202612170010001"));
        assertEquals("1234", TextHelper.handlerText("1234"));
        assertEquals("", TextHelper.handlerText(null));
    }
}
