/*
 * Shows a centered confirm dialog with a title, a message and two buttons, configured through
 * chained setters before it is shown. The setters only store values. onCreate runs when the dialog
 * is first shown: it inflates the layout, looks up the views, copies the stored values into them,
 * wires the buttons, and sets the window's gravity and animation. Setter calls made after the
 * first show therefore never reach the views. Each button click calls the registered listener, if
 * one is set, and then dismisses the dialog.
 */
package com.meltatec.children.utils.dialog;

import android.content.Context;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.meltatec.children.R;
import com.meltatec.children.utils.StringUtils;

public class CustomDialog extends AlertDialog {


    private Button yes;
    private Button no;
    private TextView title;
    private TextView message;
    private String titleStr;
    private String messageStr;
    private String yesStr, noStr;
    private SpannableStringBuilder spannableMessage;

    /**
     * The nested OnClickListener declared below hides the inherited
     * DialogInterface.OnClickListener inside this class, so this field and setOnClickListener use
     * the two-method callback.
     */
    private OnClickListener listener;

    private Window window = null;

    public CustomDialog(Context context) {
        super(context, R.style.CustomDialog);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The steps must run in this order, because initData and initEvent use the view fields
        // that initView fills from the layout set here.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.layout_dialog);
        setCanceledOnTouchOutside(false);
        //初始化界面控件
        initView();
        //初始化界面数据
        initData();
        //初始化界面控件的事件
        initEvent();
        //设置窗口位置及动画
        windowDeploy();
    }
    /**
     * This overloads AlertDialog's setTitle(CharSequence), and a String argument selects this
     * version. It only records the text for initData and returns the dialog so calls can be
     * chained.
     */
    public CustomDialog setTitle(String title){
        this.titleStr=title;
        return CustomDialog.this;
    }
    public CustomDialog setYesStr(String title){
        this.yesStr=title;
        return CustomDialog.this;
    }
    public CustomDialog setNoStr(String title){
        this.noStr=title;
        return CustomDialog.this;
    }

    public CustomDialog setMessage(String message){
        this.messageStr=message;
        return CustomDialog.this;
    }

    public CustomDialog setSpannableMessage(SpannableStringBuilder spannableMessage){
        this.spannableMessage=spannableMessage;
        return CustomDialog.this;
    }
    public CustomDialog setOnClickListener(OnClickListener listener){
         this.listener=listener;
         return CustomDialog.this;
    }
    private void initView() {
        yes = findViewById(R.id.button_confirm);
        no=findViewById(R.id.button_cancel);
        title=findViewById(R.id.title) ;
        message=findViewById(R.id.message);
    }

    private void initData() {
        // When StringUtils.isEmpty reports the title empty, a fixed default title is shown
        // instead.
        if (!StringUtils.isEmpty(titleStr)){
            title.setText(titleStr);
        }else {
            title.setText("应用提示");
        }
        // A spannable message takes precedence over the plain one, and LinkMovementMethod lets
        // clickable spans in it respond to taps. With neither set, the layout's own message text
        // stays.
        if (spannableMessage!=null){
            message.setText(spannableMessage);
            message.setMovementMethod(LinkMovementMethod.getInstance());
        }else {
            if (messageStr!=null){
                message.setText(messageStr);
            }
        }
        // A null label leaves the button text that the layout defines.
        if (yesStr!=null){
            yes.setText(yesStr);
        }
        if (noStr!=null){
            no.setText(noStr);
        }
        // Back presses and outside taps are both disabled, so the dialog closes only through its
        // buttons or an explicit dismiss.
        setCanceledOnTouchOutside(false);
        setCancelable(false);
    }

    private void initEvent() {
        yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listener!=null){
                    listener.onCancelClick();
                }
                // The dialog is dismissed whether or not a listener was registered.
                dismiss();
            }
        });
        no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listener!=null){
                    listener.onConfirmClick();
                }
                dismiss();
            }
        });
    }

    /**
     * This is called last in onCreate, when getWindow returns the dialog's window.
     */
    private void windowDeploy() {
        window = getWindow(); // 得到对话框
        window.setGravity(Gravity.CENTER); // 设置弹出框位置
        window.setWindowAnimations(R.style.dialogWindowAnim); // 设置弹窗动画
    }
    public interface OnClickListener{
        void onConfirmClick();
        void onCancelClick();
    }
    public interface onYesOnClickListener{
        void onYesClick();
    }
    public interface onNoClickListener{
        void onNoClick();
    }
}
