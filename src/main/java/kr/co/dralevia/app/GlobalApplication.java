/*
 * Holds process-wide session state for the app: login status, push and LTE flags, a write flag,
 * the member's number, name and level, and a menu password. As the Application subclass it has one
 * instance for the life of the process, and any component reads or changes these values through
 * the getters and setters. Nothing here persists them, so they return to their defaults when the
 * process restarts.
 */
package kr.co.dralevia.app;

import android.app.Application;

public class GlobalApplication extends Application {

    private boolean isLogin, isPush, isLte, isWrite;
    private String member_no, member_name, member_level, menu_pass;
    /**
     * This field is package-private and not set in onCreate, so it stays null until package code
     * assigns it directly; there is no setter.
     */
    String big_title;

    @Override
    public void onCreate() {
        super.onCreate();
        isLogin = false;
        isPush = false;
        isLte = false;
        member_no = "";
        member_name = "";
        member_level = "";
        isWrite = false;
        menu_pass = "";

    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }

    public void setIsLogin(boolean isLogin) {
        this.isLogin = isLogin;
    }

    public boolean getIsLogin() {
        return this.isLogin;
    }

    public void setIsPush(boolean isPush) {
        this.isPush = isPush;
    }

    public boolean getIsPush() {
        return this.isPush;
    }

    public void setIsLte(boolean isLte) {
        this.isLte = isLte;
    }

    public boolean getIsLte() {
        return this.isLte;
    }

    public String getMemberNo() {
        return this.member_no;
    }

    public void setMemberNo(String member_no) {
        this.member_no = member_no;
    }

    public String getMemberName() {
        return this.member_name;
    }

    public void setMemberName(String member_name) {
        this.member_name = member_name;
    }

    public String getMemberLevel() {
        return this.member_level;
    }

    public void setMemberLevel(String member_level) {
        this.member_level = member_level;
    }

    public String getMenuPass() {
        return this.menu_pass;
    }

    public void setMenuPass(String menu_pass) {
        this.menu_pass = menu_pass;
    }

    public void setIsWrite(boolean isWrite) {
        this.isWrite = isWrite;
    }

    public boolean getIsWrite() {
        return this.isWrite;
    }

    public String getbig_title() {
        return this.big_title;
    }

}
