/*
 * Holds one content entry as thirteen string fields with plain getters and setters and no
 * validation. The no-argument constructor sets every field to an empty string. Getters only return
 * null when the full constructor or a setter was given null.
 */
package kr.co.dralevia.app;

public class DataCenter{
    /**
     * Every value is kept as a String, including the number, type and open flag, so any comparison
     * is done on text.
     */
    String no,title,date,image,link,link2,type,nnew,pw,member,member_no,open,reply;

    /**
     * Empty strings rather than null let callers use equals on any getter of a default instance
     * without a null check.
     */
    public DataCenter(){
        no="";
        title="";
        date="";
        image="";
        link="";
        link2="";
        type="";
        nnew="";
        pw="";
        member="";
        member_no="";
        open="";
        reply="";
    }
    /**
     * All thirteen parameters are Strings, so arguments passed in the wrong order still compile.
     * The order is no, title, date, image, link, link2, type, nnew, pw, member, member_no, open,
     * reply.
     */
    public DataCenter(String no,String title,String date,String image,String link,String link2,String type,String nnew,String pw,String member,String member_no,String open,String reply) {
        this.no=no;
        this.title=title;
        this.date=date;
        this.image=image;
        this.link=link;
        this.link2=link2;
        this.type=type;
        this.nnew=nnew;
        this.pw=pw;
        this.member=member;
        this.member_no=member_no;
        this.open=open;
        this.reply=reply;
    }
    public String getNo(){
        return this.no;
    }
    public String getTitle(){
        return this.title;
    }
    public String getDate(){
        return this.date;
    }
    public String getImage(){
        return this.image;
    }
    public String getLink(){
        return this.link;
    }
    public String getLink2(){
        return this.link2;
    }
    public String getType(){
        return this.type;
    }
    public String getNnew(){
        return this.nnew;
    }
    public String getPw() { return this.pw; }
    public String getMember() { return this.member; }
    public String getMember_no() { return this.member_no; }
    public String getOpen() { return this.open; }
    public String getReply() { return this.reply; }
    /**
     * The setters store the value exactly as given, with no trimming or null check.
     */
    public void setNo(String no){
        this.no=no;
    }
    public void setTitle(String title){
        this.title=title;
    }
    public void setDate(String date){
        this.date=date;
    }
    public void setImage(String image){
        this.image=image;
    }
    public void setLink(String link){
        this.link=link;
    }
    public void setLink2(String link2){
        this.link2=link2;
    }
    public void setType(String type){
        this.type=type;
    }
    public void setNnew(String nnew){
        this.nnew=nnew;
    }
    public void setPw(String pw){
        this.pw=pw;
    }
    public void setMember(String member){
        this.member=member;
    }
    public void setMember_no(String member_no){
        this.member_no=member_no;
    }
    public void setOpen(String open){
        this.open=open;
    }
    public void setReply(String reply){
        this.reply=reply;
    }
}
