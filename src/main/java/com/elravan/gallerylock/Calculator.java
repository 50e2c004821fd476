/*
 * Runs a working four-function calculator whose typed digits double as the lock code. Each key
 * press edits the expression string, and onClick writes it to contentText, whose TextWatcher
 * (onTextChanged) inspects every change. With no stored code (setup mode) or a "reset" intent
 * extra (reset mode), the operator keys are ignored, and two matching four-character entries are
 * hashed and saved to table_password. Otherwise any four-character display is checked against the
 * saved value, and a match opens SplashActivity, while other entries can lead to a camera capture
 * through checkAccess. The camera preview runs on a surface view once permissions allow, and a
 * long press on % offers unlock by Google sign-in email.
 */
package com.elravan.gallerylock;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.client.Analytics;
import com.elravan.gallerylock.base.BaseActivity;
import com.elravan.gallerylock.db.VaultDatabaseHelper;
import com.elravan.gallerylock.dialog.UpdateDialog;
import com.elravan.gallerylock.util.AppUtils;
import com.elravan.gallerylock.tool.PasswordHolder;
import com.elravan.gallerylock.tool.PaymentState;
import com.elravan.gallerylock.tool.camera.CameraManager;
import com.elravan.gallerylock.tool.settings.SettingsStore;
import com.elravan.gallerylock.tool.login.GoogleLoginUtil;
import com.elravan.tool.gallerylock.R;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Acts both as the click listener for every key and as the TextWatcher on contentText, so onClick
 * and onTextChanged cooperate through the fields below.
 */
public class Calculator extends BaseActivity implements TextWatcher, View.OnClickListener {
    /**
     * The text being typed, built up by the input handlers and shown in contentText after each
     * key; it can also hold "error" after a division by zero or an exponent-form result from
     * evaluate.
     */
    private String expression = "";
    private ImageView zeroButton, oneButton, twoButton, threeButton, fourButton, fiveButton, sixButton, sevenButton, eightButton, nineButton;
    //加减乘除取百分比
    private ImageView plusButton, subtractButton, multiplyButton, divideButton, equalButton, dotButton, percentButton;
    //删除 清空
    private ImageView deleteButton, clearButton;

    private boolean resultShown = false;//运算后结果已显示（如果点击数字或.，重新开始）
    private boolean deletePressed = false;//删除一位后为 true，文本变化处理后为 false

    /**
     * Set when the expression starts with "-" and also holds +, × or ÷, as in "-5+3".
     */
    private boolean startsWithNegativeOperator = false;
    /**
     * Set when a leading "-" is followed by another "-", as in "-8-3".
     */
    private boolean hasMultipleMinus = false;
    /**
     * Set when there is no leading "-" but some operator appears, as in "5-3".
     */
    private boolean hasBinaryOperator = false;

    //是否设置计算器密码
    private boolean setupMode = false;
    //是否重置计算器密码
    private boolean resetMode = false;
    String[] digits = {"0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "(", ")", "E", "e", "."};

    private SurfaceView surfaceView;
    private TextView contentText;
    private EditText resultText;
    private LinearLayout passwordLayout;
    private TextView passOne;
    private TextView passSecond;
    private TextView passThird;
    private TextView passFourth;
    private ImageView underFirst;
    private ImageView underSecond;
    private ImageView underThird;
    private ImageView underFourth;
    private TextView guideText;
    private TextView resetText;
    private ImageView backButton;
    /**
     * Value read from table_password by hasSavedPassword; onTextChanged passes it to
     * LockActivity.checkPassword along with four typed characters.
     */
    private String savedPassword;
    private boolean operatorPressed = false;


    /**
     * 计算当前表达式
     *
     * @return 计算结果；除数为 0 时返回 "error"，无法计算时返回空串
     */
    private String evaluate() {
        // Refreshes the three flags from the current expression; every check below reads them, so
        // this must run first.
        updateOperatorFlags();
        String result;
        try {
            // No flag set means a plain number such as "42" or "-7", which is returned exactly as
            // typed.
            if (!startsWithNegativeOperator && !hasBinaryOperator && !hasMultipleMinus) {
                return expression;
            }

            // Text rejected by isValidExpression is handed back unchanged rather than computed.
            if (!isValidExpression()) {
                return expression;
            }

            //有括号时，去掉括号后重新计算
            if (expression.contains("(") || expression.contains(")")) {
                // Parentheses come only from toggleSign, which wraps the whole expression once, so
                // dropping them and recursing computes the signed form; "(-3-2)" becomes "-3-2",
                // which the minus branch turns into -5. The stripped text is also stored back into
                // the expression field.
                String rawExpression = expression.replace("(", "")
                        .replace(")", "");

                expression = rawExpression;
                return evaluate();
            } else {
                //说明处理的是没有括号的
                if (expression.contains("E") || expression.contains("e")) {
                    // Text already in exponent form from an earlier long result is only trimmed,
                    // not recomputed.
                    result = trimZeros(expression);
                } else if (expression.contains("+")) {
                    /*计算加法*/
                    String firstExpression = expression.substring(0, expression.indexOf("+"));
                    // Only one operator is computed per call, and + is tested before ×, ÷ and -.
                    // The split is at the first "+", so a leading "-" stays with the first
                    // operand: "-5+3" gives -5 and 3, which %f formats as "-2.000000" and
                    // trimZeros cuts to "-2".
                    String secondExpression = expression.substring(expression.indexOf("+") + 1);
                    // A trailing operator with nothing after it, such as "12+", leaves the text
                    // itself as the result; the trailing symbol is removed further down.
                    if (!secondExpression.equals("")) {
                        double firstOperand = parseOperand(firstExpression);
                        double secondOperand = parseOperand(secondExpression);
                        result = String.format("%f", firstOperand + secondOperand);
                        result = trimZeros(result);
                    } else {
                        result = expression;
                    }
                } else if (expression.contains("×")) {
                    /*计算乘法*/
                    String firstExpression = expression.substring(0, expression.indexOf("×"));
                    String secondExpression = expression.substring(expression.indexOf("×") + 1);
                    if (!secondExpression.equals("")) {
                        double firstOperand = parseOperand(firstExpression);
                        double secondOperand = parseOperand(secondExpression);
                        result = String.format("%f", firstOperand * secondOperand);
                        result = trimZeros(result);
                    } else {
                        result = expression;
                    }
                } else if (expression.contains("÷")) {
                    /*计算除法*/
                    String firstExpression = expression.substring(0, expression.indexOf("÷"));
                    String secondExpression = expression.substring(expression.indexOf("÷") + 1);
                    // A divisor that is exactly the text "0" returns "error" before any parsing;
                    // the operator handlers then keep "error" and append nothing.
                    if (secondExpression.equals("0")) {
                        return "error";
                    } else if (!secondExpression.equals("")) {
                        double firstOperand = parseOperand(firstExpression);
                        double secondOperand = parseOperand(secondExpression);
                        result = String.format("%f", firstOperand / secondOperand);
                        result = trimZeros(result);
                    } else {
                        result = expression;
                    }
                } else if (expression.contains("-")) {
                    /*计算减法*/
                    String firstExpression = expression.substring(0, expression.lastIndexOf("-"));
                    // lastIndexOf keeps a leading minus with the first operand, so "-8-3" splits
                    // into "-8" and "3" and gives -11, while "5-3" gives 2.
                    String secondExpression = expression.substring(expression.lastIndexOf("-") + 1);
                    if (!secondExpression.equals("")) {
                        double firstOperand = parseOperand(firstExpression);
                        double secondOperand = parseOperand(secondExpression);
                        result = String.format("%f", firstOperand - secondOperand);
                        result = trimZeros(result);
                    } else {
                        result = expression;
                    }
                } else {
                    result = null;
                }
            }

            if (TextUtils.isEmpty(result)) {
                return "";
            }
            //去掉表达式最后的加减乘除符号或小数点
            if (result.endsWith("+") || result.endsWith("-") || result.endsWith("×") || result.endsWith("÷") || result.endsWith(".")) {
                result = result.substring(0, result.length() - 1);
            }
            double resultDouble;
            // Results of ten or more characters, sign and dot included, switch to %e notation; for
            // example 99999999×99 = 9899999901 becomes "9.900000e+09". Shorter results, or ones
            // whose part before the dot is under ten characters, are returned as they are.
            if (result.length() >= 10) {
                resultDouble = Double.parseDouble(result);
                return String.format("%e", resultDouble);
            } else if (!result.contains(".") || (result.contains(".") && result.substring(0, result.indexOf(".")).length() < 10)) {
                return result;
            } else {
                resultDouble = Double.parseDouble(result);
                return String.format("%e", resultDouble);
            }
        } catch (NumberFormatException e) {
            // Thrown by the Double.parseDouble calls above when the result text is not a number,
            // in which case the display is blanked.
            return "";
        }
    }

    /**
     * 是否有操作数在运算符后
     */
    private boolean hasOperandAfterOperator() {
        // Uses the same flags, operator order and split points as evaluate, so true means evaluate
        // has a second operand to work with; the operator handlers rely on it to compute "12+3"
        // before appending the next operator.
        updateOperatorFlags();
        if (!startsWithNegativeOperator && !hasBinaryOperator && !hasMultipleMinus) {
            return false;
        }
        if (expression.contains("+")) {
            String secondExpression = expression.substring(expression.indexOf("+") + 1);
            if (!secondExpression.equals("")) {
                return true;
            }
        } else if (expression.contains("×")) {
            String secondExpression = expression.substring(expression.indexOf("×") + 1);
            if (!secondExpression.equals("")) {
                return true;
            }
        } else if (expression.contains("÷")) {
            String secondExpression = expression.substring(expression.indexOf("÷") + 1);
            if (!secondExpression.equals("")) {
                return true;
            }
        } else if (expression.contains("-")) {
            String secondExpression = expression.substring(expression.lastIndexOf("-") + 1);
            if (!secondExpression.equals("")) {
                return true;
            }
        }
        return false;
    }

    /**
     * 根据表达式更新运算符标志
     */
    private void updateOperatorFlags() {
        // A leading "-" counts as a sign, not an operator: "-5" sets no flag, "-5+3" sets
        // startsWithNegativeOperator, "-5-3" sets hasMultipleMinus and "5-3" sets
        // hasBinaryOperator.
        startsWithNegativeOperator = expression.startsWith("-") &&
                (expression.contains("+") || expression.contains("×")
                        || expression.contains("÷"));
        hasMultipleMinus = expression.startsWith("-") && expression.lastIndexOf("-") != 0;
        hasBinaryOperator = !expression.startsWith("-") &&
                (expression.contains("+") || expression.contains("-")
                        || expression.contains("×") || expression.contains("÷"));
    }

    /**
     * Runs on a text change after a wrong four-character entry, or on any change once an operator
     * has been pressed. It acts only while AppUtils.isOutOfRange reports the remaining days as in
     * range or PaymentState reports paid, outside setup and reset mode, and not on the change
     * caused by deleteLast; then, if the "invader" setting is true, CameraManager takes a picture.
     */
    private void checkAccess() {
        if (!AppUtils.isOutOfRange(AppUtils.getRemainingDays(this)) || PaymentState.isPaid(this)) {
            if (!setupMode && !resetMode) {
                if (deletePressed) {
                    return;
                }
                boolean guideDismissed = PaymentState.guideDismissed;
                if ((boolean) AppUtils.getSetting(this, "invader", false)) {
                    CameraManager.getInstance().takePicture();
                }
            }
        }
    }

    /**
     * In reset mode the activity only finishes, returning to whatever opened it; otherwise
     * SplashActivity is started first.
     */
    private void returnToSplash() {
        if (!resetMode) {
            Intent intent = new Intent(this, SplashActivity.class);
            startActivity(intent);
        }
        finish();
    }

    /**
     * Resets only expression and resultText; contentText keeps its old text until the next key
     * press rewrites it, and that press starts from an empty expression.
     */
    private void clearInput() {
        expression = "";
        resultText.setText("");
    }

    /**
     * Strips stray operator characters from an operand before parsing; an empty operand counts as
     * 0, and unparsable text also yields 0 because the exception is swallowed.
     */
    private double parseOperand(String s) {
        if (TextUtils.isEmpty(s)) {
            return 0;
        }
        s = s.replace("+", "").replace("×", "").replace("÷", "");
        double d = 0;
        try {
            d = Double.parseDouble(s);
        } catch (NumberFormatException e) {
        }
        return d;
    }

    /**
     * Only strings with a dot after the first character are changed: trailing zeros are removed,
     * then a bare trailing dot, so "15.000000" becomes "15" and "2.500000" becomes "2.5". Integers
     * such as "100" keep their zeros.
     */
    public static String trimZeros(String s) {
        return (s.indexOf(".") > 0) ? s.replaceAll("0+?$", "")
                .replaceAll("[.]$", "") : s;
    }

    /**
     * Returns the new expression rather than setting the field, and onClick assigns it; the
     * parameter shadows the field of the same name.
     */
    private String appendDigit(String expression, String digit) {
        if (!resultShown) {
            // An exponent-form result cannot be extended, so typing a digit restarts from "0",
            // which the next step empties. A lone "0" is dropped so that "0" then "7" gives "7",
            // not "07".
            if (expression.contains("e")) {
                expression = "0";
            }

            if (expression.equals("0")) {
                expression = "";
            }

            // The current operand is whatever follows the first operator found, checked in the
            // order +, -, ×, ÷; for "-5" the leading sign is found, so the operand is "5".
            if (expression.contains("+") || expression.contains("-") || expression.contains("×") || expression.contains("÷")) {
                String temp = "";
                String operator = "";
                if (expression.contains("+")) {
                    operator = "+";
                    temp = expression.substring(expression.indexOf(operator) + 1);
                } else if (expression.contains("-")) {
                    operator = "-";
                    temp = expression.substring(expression.indexOf(operator) + 1);
                } else if (expression.contains("×")) {
                    operator = "×";
                    temp = expression.substring(expression.indexOf(operator) + 1);
                } else if (expression.contains("÷")) {
                    operator = "÷";
                    temp = expression.substring(expression.indexOf(operator) + 1);
                }
                // A digit right after an operator is always accepted; otherwise an operand is
                // capped at 8 characters, or 9 when it holds a dot, so "12345678" refuses a ninth
                // digit while "1234.567" takes one more.
                if (expression.substring(expression.length() - 1).equals("+") || expression.substring(expression.length() - 1).equals("-")
                        || expression.substring(expression.length() - 1).equals("×") || expression.substring(expression.length() - 1).equals("÷")) {
                    expression += digit;
                } else if (temp.contains(".")) {
                    if (temp.length() < 9) {
                        expression += digit;
                    }
                } else {
                    if (temp.length() < 8) {
                        expression += digit;
                    }
                }
            } else if (expression.contains(".")) {
                if (expression.length() < 9) {
                    expression += digit;
                }
            } else {
                if (expression.length() < 8) {
                    expression += digit;
                }
            }
            // With no result shown, the built expression is returned; with a result shown, the
            // digit alone is returned, so the new number replaces the result.
            digit = expression;
        }
        //结果已显示时，从输入的数字重新开始
        resultShown = false;
        return digit;
    }

    /**
     * Stores the output of LockActivity.hashPassword, not the typed digits. Reset mode overwrites
     * the row through updatePassword, while first setup creates table_password if needed and
     * inserts. A NullPointerException from App's helper or database is printed and the save is
     * skipped.
     */
    private void savePassword(String password) {
        password = LockActivity.hashPassword(password);
        try {
            VaultDatabaseHelper vaultDatabaseHelper = App.getDbHelper(getApplicationContext());
            SQLiteDatabase db = App.getDatabase(getApplicationContext());
            if (resetMode) {
                vaultDatabaseHelper.updatePassword(db, "table_password", password);
                return;
            }
            if (!vaultDatabaseHelper.tableExists(db, "table_password")) {
                vaultDatabaseHelper.createPasswordTable(db, "table_password");
            }
            vaultDatabaseHelper.insertPassword(db, "table_password", password);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    private void checkUpdate() {
        // The "version" integer comes from the config that Analytics.getConfig returns. Only a
        // value above this build's version code shows UpdateDialog, whose update action opens the
        // store page for this package.
        int versionCode = SettingsStore.getInt(Analytics.getConfig(), "version");
        int currentCode = AppUtils.getVersionCode(this);
        if (versionCode > currentCode) {
            UpdateDialog updateDialog = new UpdateDialog(this);
            updateDialog.build().setUpdateListener(new UpdateDialog.UpdateListener() {
                @Override
                public void onUpdate() {
                    AppUtils.openStoreLink(Calculator.this, getPackageName());
                }
            });
        }
    }

    /**
     * Also fills savedPassword, which onTextChanged later checks against. An empty stored value
     * and a NullPointerException both count as no password, which sends onCreate into setup mode.
     */
    private boolean hasSavedPassword() {
        try {
            savedPassword = App.getDbHelper(this).getPassword(App.getDatabase(this), "table_password");
            return !TextUtils.isEmpty(savedPassword);
        } catch (NullPointerException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * In setup or reset mode, where those keys are ignored, swaps the operator, dot, percent and
     * delete keys to shape_* images. The reset link is hidden unless a first entry is already held
     * in PasswordHolder.password.
     */
    private void updateOperatorIcons() {
        if (setupMode || resetMode) {
            plusButton.setImageResource(R.mipmap.shape_plus);
            subtractButton.setImageResource(R.mipmap.shape_sub);
            multiplyButton.setImageResource(R.mipmap.shape_multi);
            divideButton.setImageResource(R.mipmap.shape_divide);
            equalButton.setImageResource(R.mipmap.shape_equal);
            dotButton.setImageResource(R.mipmap.shape_dot);
            percentButton.setImageResource(R.mipmap.shape_percent);
            deleteButton.setImageResource(R.mipmap.shape_delete);
        }
        if (PasswordHolder.password == null) {
            resetText.setVisibility(View.GONE);
        }
    }

    private void bindClickListeners() {
        zeroButton.setOnClickListener(this);
        oneButton.setOnClickListener(this);
        twoButton.setOnClickListener(this);
        threeButton.setOnClickListener(this);
        fourButton.setOnClickListener(this);
        fiveButton.setOnClickListener(this);
        sixButton.setOnClickListener(this);
        sevenButton.setOnClickListener(this);
        eightButton.setOnClickListener(this);
        nineButton.setOnClickListener(this);
        plusButton.setOnClickListener(this);
        subtractButton.setOnClickListener(this);
        multiplyButton.setOnClickListener(this);
        divideButton.setOnClickListener(this);
        equalButton.setOnClickListener(this);
        dotButton.setOnClickListener(this);
        percentButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
        clearButton.setOnClickListener(this);
        resetText.setOnClickListener(this);
        // A long press on % starts Google sign-in, which onActivityResult completes.
        percentButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                GoogleLoginUtil.getInstance().signIn(Calculator.this);
                return false;
            }
        });
    }

    /**
     * All four operator handlers follow one pattern. They are ignored in setup and reset mode, and
     * an exponent result resets to "0". A pending "a op b" is computed first and the new operator
     * appended, so "12+3" then + gives "15+", while "error" is left alone. Otherwise an empty
     * expression becomes "0" with no operator, a trailing different operator is swapped, and a
     * repeated one is ignored.
     */
    private void inputPlus() {
        if (setupMode) {
            return;
        }
        if (resetMode) {
            return;
        }
        if (expression.contains("e")) {
            expression = "0";
            return;
        }
        if (hasOperandAfterOperator()) {
            expression = evaluate();
            if (expression.equals("error")) {
                return;
            } else {
                expression += "+";
            }
        } else {
            if (resultShown) {
                resultShown = false;
            }

            if (TextUtils.isEmpty(expression)) {
                expression = "0";
                return;
            }

            // A trailing "-" is cut off by position rather than with replace(), so a leading sign
            // survives: "-5-" becomes "-5+", whereas replace would also change the sign.
            if (expression.substring(expression.length() - 1).equals("-")) {
                expression = expression.substring(0, expression.length() - 1) + "+";//符号标准化
            } else if (expression.substring(expression.length() - 1).equals("×")) {
                expression = expression.replace("×", "+");//符号标准化
            } else if (expression.substring(expression.length() - 1).equals("÷")) {
                expression = expression.replace("÷", "+");//符号标准化
            } else if (expression.substring(expression.length() - 1).equals("+")) {
                return;
            } else {
                expression += "+";
            }
        }
    }

    private void inputMinus() {
        if (setupMode) {
            return;
        }
        if (resetMode) {
            return;
        }
        if (expression.contains("e")) {
            expression = "0";
            return;
        }
        if (hasOperandAfterOperator()) {
            expression = evaluate();
            if (expression.equals("error")) {
                return;
            } else {
                expression += "-";
            }
        } else {
            if (resultShown) {
                resultShown = false;
            }

            if (TextUtils.isEmpty(expression)) {
                expression = "0";
                return;
            }

            if (expression.substring(expression.length() - 1).equals("+")) {
                expression = expression.replace("+", "-");//符号标准化
            } else if (expression.substring(expression.length() - 1).equals("×")) {
                expression = expression.replace("×", "-");//符号标准化
            } else if (expression.substring(expression.length() - 1).equals("÷")) {
                expression = expression.replace("÷", "-");//符号标准化
            } else if (expression.substring(expression.length() - 1).equals("-")) {
                return;
            } else {
                expression += "-";
            }
        }
    }

    private void inputMultiply() {
        if (setupMode) {
            return;
        }
        if (resetMode) {
            return;
        }
        if (expression.contains("e")) {
            expression = "0";
            return;
        }
        if (hasOperandAfterOperator()) {
            expression = evaluate();
            if (expression.equals("error")) {
                return;
            } else {
                expression += "×";
            }
        } else {
            if (resultShown) {
                resultShown = false;
            }

            if (TextUtils.isEmpty(expression)) {
                expression = "0";
                return;
            }

            if (expression.substring(expression.length() - 1).equals("+")) {
                expression = expression.replace("+", "×");//符号标准化
            } else if (expression.substring(expression.length() - 1).equals("-")) {
                // Same positional cut as in inputPlus, so a leading minus is kept: "-5-" becomes
                // "-5×".
                expression = expression.substring(0, expression.length() - 1) + "×";//符号标准化
            } else if (expression.substring(expression.length() - 1).equals("÷")) {
                expression = expression.replace("÷", "×");//符号标准化
            } else if (expression.substring(expression.length() - 1).equals("×")) {
                return;
            } else {
                expression += "×";
            }
        }
    }

    private void inputDivide() {
        if (setupMode) {
            return;
        }
        if (resetMode) {
            return;
        }
        if (expression.contains("e")) {
            expression = "0";
            return;
        }
        if (hasOperandAfterOperator()) {
            expression = evaluate();
            if (expression.equals("error")) {
                return;
            } else {
                expression += "÷";
            }
        } else {
            if (resultShown) {
                resultShown = false;
            }

            if (TextUtils.isEmpty(expression)) {
                expression = "0";
                return;
            }

            if (expression.substring(expression.length() - 1).equals("+")) {
                expression = expression.replace("+", "÷");//符号标准化
            } else if (expression.substring(expression.length() - 1).equals("-")) {
                expression = expression.substring(0, expression.length() - 1) + "÷";//符号标准化
            } else if (expression.substring(expression.length() - 1).equals("×")) {
                expression = expression.replace("×", "÷");//符号标准化
            } else if (expression.substring(expression.length() - 1).equals("÷")) {
                return;
            } else {
                expression += "÷";
            }
        }
    }

    /**
     * Puts a dot in the current operand only if it has none and is under 9 characters. After a
     * bare operator "0." is inserted, so "7+" becomes "7+0."; with a result shown the dot starts a
     * fresh "0.".
     */
    private void inputDecimal() {
        if (setupMode) {
            return;
        }
        if (resetMode) {
            return;
        }
        if (!resultShown) {
            if (!expression.contains("+") && !expression.contains("-") && !expression.contains("×") && !expression.contains("÷")) {
                boolean hasDot = expression.contains(".");
                if (expression.length() < 9) {
                    if (!hasDot) {
                        expression += ".";
                    }
                }
            } else {
                String temp = "";
                if (expression.contains("+")) {
                    temp = expression.substring(expression.indexOf("+") + 1);
                } else if (expression.contains("-")) {
                    temp = expression.substring(expression.indexOf("-") + 1);
                } else if (expression.contains("×")) {
                    temp = expression.substring(expression.indexOf("×") + 1);
                } else if (expression.contains("÷")) {
                    temp = expression.substring(expression.indexOf("÷") + 1);
                }
                boolean hasDot = temp.contains(".");
                if (temp.length() < 9) {
                    if (!hasDot) {
                        if (temp.equals("")) {
                            expression += "0.";
                        } else {
                            expression += ".";
                        }
                    }
                }
            }
        } else {
            expression = "0.";
        }
        resultShown = false;
    }

    /**
     * Divides only a plain number, possibly negative, by 100, so "50" becomes "0.5" and "-5"
     * becomes "-0.05". Anything holding an operator, "0", "error" or text failing
     * isValidExpression is left as it is, and an unparsable number clears the expression.
     */
    private void inputPercent() {
        if (setupMode) {
            return;
        }
        if (resetMode) {
            return;
        }
        if (expression.equals("error")) {
            return;
        }
        updateOperatorFlags();
        if (startsWithNegativeOperator || hasMultipleMinus) {
            return;
        }
        if (hasBinaryOperator) {
            return;
        }
        if (expression.equals("0")) {
            return;
        }

        if (!isValidExpression()) {
            return;
        }
        try {
            expression = String.valueOf(Double.parseDouble(expression) / 100);
        } catch (NumberFormatException e) {
            expression = "";
        }
    }

    /**
     * Bound to the ac_btn key. Sets deletePressed so the resulting text change skips checkAccess.
     * "error" and a single character both fall back to "0", an empty expression is left alone, and
     * unlike the other handlers it also runs in setup and reset mode.
     */
    private void deleteLast() {
        deletePressed = true;
        if (expression.equals("error")) {
            expression = "0";
            return;
        }
        if (expression.length() > 0) {
            if (expression.length() != 1) {
                expression = expression.substring(0, expression.length() - 1);
            } else {
                expression = "0";
            }
        } else {
            return;
        }
    }

    /**
     * Bound to the delete_btn key. Negates the whole expression once by wrapping it as "(-...)": a
     * leading sign is dropped and the inner operator flipped, so "5" becomes "(-5)", "3+2" becomes
     * "(-3-2)" and "3-2" becomes "(-3+2)", which evaluate later strips and computes as -5 and -1.
     * Text already wrapped is left unchanged.
     */
    private void toggleSign() {
        if (setupMode) {
            return;
        }
        if (resetMode) {
            return;
        }
        if (expression.endsWith("error")) {
            expression = "0";
            return;
        }
        if (expression.length() > 0) {
            if (expression.contains("(")) {
                //当前转换后结果只有一层()
                return;
            }
            if (expression.contains(")")) {
                return;
            }
            if (expression.startsWith("-") || expression.startsWith("+")) {
                expression = expression.substring(1, expression.length());
            } else {
                if (expression.contains("-")) {
                    expression = expression.replace("-", "+");
                } else if (expression.contains("+")) {
                    expression = expression.replace("+", "-");
                }
            }
            expression = "(" + "-" + expression + ")";
        } else {
            return;
        }
    }

    /**
     * Tied to the reset link shown during setup or reset. Drops the held first entry so the next
     * four characters are taken as a new first entry, and clears the input.
     */
    private void resetCalculator() {
        Analytics.logEvent("计算器页面", "重置按钮", "", 1);
        guideText.setText(R.string.enterPwd);
        PasswordHolder.password = null;
        clearInput();
        resetText.setVisibility(View.GONE);
    }

    /**
     * 表达式是否有效
     * 利用正则表达式来进行表达式有效性的校验
     *
     * @return true：有效表达式 false：无效表达式
     */
    private boolean isValidExpression() {
        // An empty expression is invalid, which makes evaluate return it unchanged and makes
        // inputPercent do nothing.
        if (TextUtils.isEmpty(expression)) {
            return false;
        }
        Pattern pattern;
        Matcher matcher;
        String patternString = "^[0-9+-×÷()Ee]*$";
        pattern = Pattern.compile(patternString);
        matcher = pattern.matcher(expression);
        return matcher.matches();
    }

    @Override
    protected void initContent() {
        // Must run before bindClickListeners, which dereferences every view found here. expression
        // starts from resultText's initial text, while key presses are shown in contentText.
        surfaceView = findView(R.id.surface);
        // 数字键绑定
        zeroButton = findView(R.id.num_zero);
        oneButton = findView(R.id.num_one);
        twoButton = findView(R.id.num_two);
        threeButton = findView(R.id.num_three);
        fourButton = findView(R.id.num_four);
        fiveButton = findView(R.id.num_five);
        sixButton = findView(R.id.num_six);
        sevenButton = findView(R.id.num_seven);
        eightButton = findView(R.id.num_eight);
        nineButton = findView(R.id.num_nine);
        // 四个运算符按钮绑定
        plusButton = findView(R.id.plus_btn);
        subtractButton = findView(R.id.subtract_btn);
        multiplyButton = findView(R.id.multiply_btn);
        divideButton = findView(R.id.divide_btn);
        equalButton = findView(R.id.equal_btn);
        dotButton = findView(R.id.dot_btn);
        percentButton = findView(R.id.percent_btn);
        deleteButton = findView(R.id.delete_btn);
        clearButton = findView(R.id.ac_btn);

        contentText = findView(R.id.content_text);
        resultText = findView(R.id.result_text);
        expression = resultText.getText().toString();
        // Registering this activity as the watcher makes every onClick that sets contentText run
        // onTextChanged.
        contentText.addTextChangedListener(this);

        //密码设置区
        passwordLayout = findView(R.id.layoutPassword);
        passOne = findView(R.id.passOne);
        passSecond = findView(R.id.passSecond);
        passThird = findView(R.id.passThird);
        passFourth = findView(R.id.passFourth);
        underFirst = findView(R.id.underFirst);
        underSecond = findView(R.id.underSecond);
        underThird = findView(R.id.underThird);
        underFourth = findView(R.id.underFourth);
        resetText = findView(R.id.reset);
        guideText = findView(R.id.guide);

        backButton = findView(R.id.back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Log.e("GoogleLoginUtil", "requestCode=" + requestCode);
        // Only the sign-in request code is handled: the intent is turned into a GoogleSignInResult
        // and passed to GoogleLoginUtil with a callback.
        if (requestCode == 9001) {
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            GoogleLoginUtil.getInstance().handleSignInResult(result, new GoogleLoginUtil.LoginCallback() {
                @Override
                public void onSuccess(String email, Uri photoUrl) {
                    Log.e("GoogleLoginUtil", "onSuccess=  email= " + email + " photoUrl " + photoUrl);
                    hideProgress();
                    showToast(getString(R.string.loginSuccess));
                    // Unlocks only when the signed-in email equals the stored "accountEmail"
                    // setting. If either is empty nothing else happens and the account stays
                    // signed in; after a comparison it is signed out, so each unlock needs a fresh
                    // sign-in.
                    String accountEmail = (String) AppUtils.getSetting(Calculator.this, "accountEmail", null);
                    if (!TextUtils.isEmpty(email) && !TextUtils.isEmpty(accountEmail)) {
                        if (TextUtils.equals(email, accountEmail)) {
                            Analytics.logEvent("计算器页面", "长按%解锁成功", "", 1);
                            returnToSplash();
                        } else {
                            Analytics.logEvent("计算器页面", "长按%解锁没有成功", "", 1);
                        }
                        GoogleLoginUtil.getInstance().signOut(Calculator.this);
                    } else {
                        Log.e("GoogleLoginUtil", "isEmpty  return");
                    }
                }

                @Override
                public void onFailure() {
                    Log.e("GoogleLoginUtil", "onFailed");
                    hideProgress();
                    showToast(getString(R.string.loginFailed));
                }
            });
        }
    }

    @Override
    public void onBackPressed() {
        // Clears the held first entry so an unfinished setup does not carry into the next visit.
        PasswordHolder.password = null;
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        // Each key edits expression, and the shared line at the end shows it in contentText, which
        // fires onTextChanged. The = key and reset return early, so they never reach the watcher.
        switch (v.getId()) {
            case R.id.num_zero:
                expression = appendDigit(expression, "0");
                break;
            case R.id.num_one:
                expression = appendDigit(expression, "1");
                break;
            case R.id.num_two:
                expression = appendDigit(expression, "2");
                break;
            case R.id.num_three:
                expression = appendDigit(expression, "3");
                break;
            case R.id.num_four:
                expression = appendDigit(expression, "4");
                break;
            case R.id.num_five:
                expression = appendDigit(expression, "5");
                break;
            case R.id.num_six:
                expression = appendDigit(expression, "6");
                break;
            case R.id.num_seven:
                expression = appendDigit(expression, "7");
                break;
            case R.id.num_eight:
                expression = appendDigit(expression, "8");
                break;
            case R.id.num_nine:
                expression = appendDigit(expression, "9");
                break;
            case R.id.plus_btn:
                // operatorPressed stays true from here on, cleared only in onDestroy, so every
                // later text change also runs checkAccess.
                operatorPressed = true;
                inputPlus();
                break;
            case R.id.subtract_btn:
                operatorPressed = true;
                inputMinus();
                break;
            case R.id.multiply_btn:
                operatorPressed = true;
                inputMultiply();
                break;
            case R.id.divide_btn:
                operatorPressed = true;
                inputDivide();
                break;
            case R.id.dot_btn:
                operatorPressed = true;
                inputDecimal();
                break;
            case R.id.percent_btn:
                operatorPressed = true;
                inputPercent();
                break;
            case R.id.equal_btn:
                operatorPressed = true;
                // = writes the result to resultText, not contentText, and sets resultShown so the
                // next digit or dot starts fresh.
                expression = evaluate();
                resultShown = true;
                resultText.setText(expression);
                return;
            case R.id.ac_btn:
                operatorPressed = true;
                deleteLast();
                break;
            case R.id.delete_btn:
                toggleSign();
                break;
            case R.id.reset:
                resetCalculator();
                return;
            default:
                return;
        }
        contentText.setText(expression);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.e("-----1", "'Calculator_onCreate");

        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_caculator);

        App.getInstance().addActivity(this);
        AppUtils.saveSetting(this, "canPay", true);
        initContent();
        bindClickListeners();

        Analytics.logEvent("计算器页面", "页面展示", "", 1);
        // A stored password means unlock mode unless the intent carries a "reset" extra; no stored
        // password means setup mode. Both setup and reset show the four-slot password layout and
        // the alternate key icons.
        if (hasSavedPassword()) {
            setupMode = false;
            Intent intent = getIntent();
            if (intent != null && intent.hasExtra("reset")) {
                resetMode = true;
                guideText.setText(R.string.enterPwd);
                updateOperatorIcons();
                passwordLayout.setVisibility(View.VISIBLE);
            }
        } else {
            setupMode = true;
            guideText.setText(R.string.enterPwd);
            updateOperatorIcons();
            passwordLayout.setVisibility(View.VISIBLE);
        }
        checkUpdate();

        // Posted to the surface view so it runs on the UI thread after onCreate. From Android M
        // on, if any of the camera, storage or accounts permissions is missing, all four are
        // requested with code 1000, and the camera is opened later in onRequestPermissionsResult.
        surfaceView.post(new Runnable() {
            @Override
            public void run() {
                if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                    if (ActivityCompat.checkSelfPermission(Calculator.this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
                            || ActivityCompat.checkSelfPermission(Calculator.this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                            || ActivityCompat.checkSelfPermission(Calculator.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                            || ActivityCompat.checkSelfPermission(Calculator.this, Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED) {
                        Log.e("=========", "no permission");
                        ActivityCompat.requestPermissions(Calculator.this, new String[]{Manifest.permission.CAMERA,
                                        Manifest.permission.READ_EXTERNAL_STORAGE,
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                Manifest.permission.GET_ACCOUNTS},
                                1000);
                        return;
                    }
                    Log.e("=========", "got permission");
                }
                CameraManager.getInstance().openCamera(Calculator.this, surfaceView.getHolder());
            }
        });
    }

    @Override
    protected void onDestroy() {
        Log.e("-----1", "'Calculator_onDestory");
        operatorPressed = false;
        // Releases the camera and closes the shared database; a failure while closing is printed
        // and ignored so that super.onDestroy still runs.
        CameraManager.getInstance().releaseCamera();
        App.getInstance().removeActivity(this);
        try {
            App.closeDatabase();
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Opens the camera whatever the request code or grant results are.
        CameraManager.getInstance().openCamera(this, surfaceView.getHolder());
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // While a result from = is still shown, a change only goes through checkAccess; this
        // happens for keys that leave resultShown set, such as %, sign toggle and delete.
        if (resultShown) {
            checkAccess();
            return;
        }

        if (setupMode || resetMode) {
            // When contentText is set with setText, count is the full length of the new text, so
            // it is the number of characters on screen; showPasswordDigits mirrors the first four
            // into the slots.
            showPasswordDigits(count, s.toString());
            if (setupMode || resetMode) {
                // First stage: a four-character entry is held in PasswordHolder.password and the
                // user is asked to repeat it, while shorter entries just wait.
                if (TextUtils.isEmpty(PasswordHolder.password)) {
                    if (count == 4) {
                        PasswordHolder.password = s.toString();
                        showToast(getString(R.string.enterPwdAgain));
                        guideText.setText(R.string.enterPwdAgain);
                    } else {
                        return;
                    }
                } else {
                    // Second stage, which also shows the reset link. A matching second entry is
                    // hashed and saved, the held entry is cleared, and the activity leaves through
                    // returnToSplash. A mismatch discards the held entry and restarts at the first
                    // stage.
                    resetText.setVisibility(View.VISIBLE);
                    if (count == 4) {
                        if (TextUtils.equals(PasswordHolder.password, s.toString())) {
                            showToast(getString(R.string.setPwdSuccess));
                            guideText.setText(R.string.setPwdSuccess);
                            savePassword(PasswordHolder.password);
                            PasswordHolder.password = null;
                            returnToSplash();
                            return;
                        } else {
                            showToast(getString(R.string.wrongPwdTwoTimes));
                            guideText.setText(R.string.enterPwd);
                            PasswordHolder.password = null;
                        }
                    } else {
                        return;
                    }
                }
                // After a completed four-character entry in either stage, the slots and input are
                // cleared so the next entry starts from empty.
                showPasswordDigits(0, "");
                clearInput();
                return;
            }
        }

        // Unlock mode: any four-character display, digits or not, is checked against savedPassword
        // by LockActivity.checkPassword. A match leaves to SplashActivity; a miss goes through
        // checkAccess.
        if (count == 4) {
            if (LockActivity.checkPassword(savedPassword, s.toString())) {
                Analytics.logEvent("计算器页面", "解锁成功", "", 1);
                returnToSplash();
            } else {
                checkAccess();
            }
        }
        if (operatorPressed) {
            checkAccess();
        }
        // Cleared after checkAccess has seen it, so only the change caused by deleteLast skips the
        // capture.
        deletePressed = false;
    }

    /**
     * count decides how many slots show a character from s and get a checked underline, and 0
     * empties them all. Cases 0 to 3 leave the switch and reset the fourth underline, case 4
     * returns after checking it, and any other count changes nothing.
     */
    private void showPasswordDigits(int count, String s) {
        switch (count) {
            case 0:
                passOne.setText("");
                passSecond.setText("");
                passThird.setText("");
                passFourth.setText("");
                underFirst.setImageResource(R.mipmap.under_normal);
                underSecond.setImageResource(R.mipmap.under_normal);
                underThird.setImageResource(R.mipmap.under_normal);
                break;
            case 1:
                passOne.setText(s.substring(0, 1));
                passSecond.setText("");
                passThird.setText("");
                passFourth.setText("");
                underFirst.setImageResource(R.mipmap.under_check);
                underSecond.setImageResource(R.mipmap.under_normal);
                underThird.setImageResource(R.mipmap.under_normal);
                break;
            case 2:
                passOne.setText(s.substring(0, 1));
                passSecond.setText(s.substring(1, 2));
                passThird.setText("");
                passFourth.setText("");
                underFirst.setImageResource(R.mipmap.under_check);
                underSecond.setImageResource(R.mipmap.under_check);
                underThird.setImageResource(R.mipmap.under_normal);
                break;
            case 3:
                passOne.setText(s.substring(0, 1));
                passSecond.setText(s.substring(1, 2));
                passThird.setText(s.substring(2, 3));
                passFourth.setText("");
                underFirst.setImageResource(R.mipmap.under_check);
                underSecond.setImageResource(R.mipmap.under_check);
                underThird.setImageResource(R.mipmap.under_check);
                break;
            case 4:
                passOne.setText(s.substring(0, 1));
                passSecond.setText(s.substring(1, 2));
                passThird.setText(s.substring(2, 3));
                passFourth.setText(s.substring(3, 4));
                underFirst.setImageResource(R.mipmap.under_check);
                underSecond.setImageResource(R.mipmap.under_check);
                underThird.setImageResource(R.mipmap.under_check);
                underFourth.setImageResource(R.mipmap.under_check);
                return;
            default:
                return;
        }
        underFourth.setImageResource(R.mipmap.under_normal);
    }


    @Override
    public void afterTextChanged(Editable s) {

    }
}
