package com.velteren.app;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.textfield.TextInputLayout;

/**
 * 로그인 화면. 성공하면 RESULT_OK로 닫고, 사용자가 그냥 나가면 MainActivity가 화면을 닫는다.
 */
public class LoginActivity extends AppCompatActivity {

    private TextInputLayout idLayout, pwLayout;
    private EditText id, pw;
    private CheckBox remember;
    private ProgressBar progress;
    private TextView error;
    private Button btn;

    private final Handler ui = new Handler(Looper.getMainLooper());

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        setContentView(R.layout.activity_login);

        idLayout = findViewById(R.id.id_layout);
        pwLayout = findViewById(R.id.pw_layout);
        id = findViewById(R.id.login_id);
        pw = findViewById(R.id.login_pw);
        remember = findViewById(R.id.remember);
        progress = findViewById(R.id.login_progress);
        error = findViewById(R.id.error);
        btn = findViewById(R.id.login_btn);

        // 저장해 둔 아이디가 있으면 채워 둔다
        String kept = Api.sp(this).getString("login_id", "");
        id.setText(kept);
        remember.setChecked(!kept.isEmpty());
        showError(getIntent().getStringExtra("why"));

        btn.setOnClickListener(v -> submit());
        findViewById(R.id.forgot).setOnClickListener(v -> open("/wp-login.php?action=lostpassword"));
        findViewById(R.id.join).setOnClickListener(v -> open("/wp-login.php?action=register"));
    }

    private void submit() {
        String i = id.getText().toString().trim(), p = pw.getText().toString();
        idLayout.setError(i.isEmpty() ? getString(R.string.login_id) + "를 입력해 주세요" : null);
        pwLayout.setError(p.isEmpty() ? getString(R.string.login_pw) + "를 입력해 주세요" : null);
        // 빈 칸이 있으면 보내지 않는다
        if (i.isEmpty() || p.isEmpty()) return;
        busy(true);
        showError(null);
        boolean keep = remember.isChecked();
        Api.io(() -> {
            String err = Api.login(this, i, p);
            ui.post(() -> {
                busy(false);
                if (err != null) { showError(err); return; }
                if (keep) Api.sp(this).edit().putString("login_id", i).apply();
                else Api.sp(this).edit().remove("login_id").apply();
                setResult(RESULT_OK);
                finish();
            });
        });
    }

    private void busy(boolean on) {
        progress.setVisibility(on ? View.VISIBLE : View.GONE);
        btn.setEnabled(!on);
    }

    private void showError(String msg) {
        error.setText(msg);
        error.setVisibility(msg == null || msg.isEmpty() ? View.GONE : View.VISIBLE);
    }

    /** 비밀번호 찾기·회원가입은 앱 밖(브라우저)에서 연다. */
    private void open(String path) {
        try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(Api.site + path))); }
        catch (Exception ignore) { }
    }
}
