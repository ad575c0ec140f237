package kr.jalviro.umobile4lib;

// 좌석/열람실 체크인용 RF 태그 읽기 - NFC 읽기 화면을 그대로 쓴다.
public class UMobileRfTagActivity extends UMobileNFCActivity
{
    @Override
    protected String getTask() {
        return "RF_CHECKIN";
    }
}
