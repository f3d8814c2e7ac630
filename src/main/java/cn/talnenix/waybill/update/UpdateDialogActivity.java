/*
 * Shows the upgrade prompt that UpdateService launches, reading the download url and the force
 * flag from the intent extras. The left button starts SilentApkDownloader with that url and closes
 * the screen. The right button only closes it, and it is hidden together with its divider when the
 * update is forced.
 */
package cn.talnenix.waybill.update;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import cn.talnenix.waybill.R;

public class UpdateDialogActivity extends Activity {
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_inform);

        Intent intent = getIntent();
        final String url = intent.getStringExtra("url");
        // force defaults to false when the extra is missing, which gives the optional prompt.
        boolean force =  intent.getBooleanExtra("force", false);

        TextView txt_msg = findViewById(R.id.txt_msg);
        final View left = findViewById(R.id.btn_left);
        View right =  findViewById(R.id.btn_right);
        View line = findViewById(R.id.line);

        left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SilentApkDownloader  dl = new SilentApkDownloader(UpdateDialogActivity.this);
                dl.start(url);
                Toast.makeText(UpdateDialogActivity.this, "请注意手机通知栏，下载完成后会提示安装", Toast.LENGTH_LONG).show();
                finish();
            }
        });
        ((TextView)right).setTextColor(Color.parseColor("#333333"));
        right.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        if(force) {
            txt_msg.setText("重大的版本更新，请务必升级!");
            line.setVisibility(View.GONE);
            right.setVisibility(View.GONE);
        } else {
            txt_msg.setText("检测到新版本，立即升级？");
        }
    }

    /**
     * Back does nothing, so the dialog closes only through its buttons; when forced, the download
     * button is the only way out.
     */
    @Override
    public void onBackPressed() {
        //不响应返回键
    }
}
