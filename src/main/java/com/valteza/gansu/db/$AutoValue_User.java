/*
 * Holds one immutable User row: the constructor rejects null for the five String fields and stores
 * all thirteen values in final fields, and the accessors return them unchanged. Equality and
 * hashing cover every field, so two instances built from the same column values compare equal.
 * toString prints each field except the password, which it masks. AutoValue_User extends this
 * class to add Parcel support, and User's MAPPER and AutoValue_User's CREATOR both build instances
 * through this constructor.
 */
package com.valteza.gansu.db;

abstract class $AutoValue_User extends User {
    private final long id;
    private final long userId;
    private final String sessionId;
    private final String userName;
    private final String passWord;
    private final boolean activate;
    private final String picUrl;
    private final String name;
    private final int studiedCourse;
    private final int studyingCourse;
    private final int totalCourses;
    /**
     * Both dates hold milliseconds since the epoch, as stamped by User.insertUser, User.updateUser
     * and User.logout.
     */
    private final long create_date;
    private final long update_date;

    /**
     * Null checks run in parameter order, so with several null strings the exception names the
     * first one: a null sessionId and a null userName together report "Null sessionId". Primitive
     * arguments accept any value, including negative course counts.
     */
    $AutoValue_User(
            long id,
            long userId,
            String sessionId,
            String userName,
            String passWord,
            boolean activate,
            String picUrl,
            String name,
            int studiedCourse,
            int studyingCourse,
            int totalCourses,
            long create_date,
            long update_date) {
        this.id = id;
        this.userId = userId;
        if (sessionId == null) {
            throw new NullPointerException("Null sessionId");
        }
        this.sessionId = sessionId;
        if (userName == null) {
            throw new NullPointerException("Null userName");
        }
        this.userName = userName;
        if (passWord == null) {
            throw new NullPointerException("Null passWord");
        }
        this.passWord = passWord;
        this.activate = activate;
        if (picUrl == null) {
            throw new NullPointerException("Null picUrl");
        }
        this.picUrl = picUrl;
        if (name == null) {
            throw new NullPointerException("Null name");
        }
        this.name = name;
        this.studiedCourse = studiedCourse;
        this.studyingCourse = studyingCourse;
        this.totalCourses = totalCourses;
        this.create_date = create_date;
        this.update_date = update_date;
    }

    @Override
    public long id() {
        return id;
    }

    @Override
    public long userId() {
        return userId;
    }

    @Override
    public String sessionId() {
        return sessionId;
    }

    @Override
    public String userName() {
        return userName;
    }

    @Override
    public String passWord() {
        return passWord;
    }

    @Override
    public boolean activate() {
        return activate;
    }

    @Override
    public String picUrl() {
        return picUrl;
    }

    @Override
    public String name() {
        return name;
    }

    @Override
    public int studiedCourse() {
        return studiedCourse;
    }

    @Override
    public int studyingCourse() {
        return studyingCourse;
    }

    @Override
    public int totalCourses() {
        return totalCourses;
    }

    @Override
    public long create_date() {
        return create_date;
    }

    @Override
    public long update_date() {
        return update_date;
    }

    @Override
    public String toString() {
        // The password is replaced by a fixed mask, so logging a User never prints the stored
        // password text.
        return "User{"
                + "id=" + id + ", "
                + "userId=" + userId + ", "
                + "sessionId=" + sessionId + ", "
                + "userName=" + userName + ", "
                + "passWord=****, "
                + "activate=" + activate + ", "
                + "picUrl=" + picUrl + ", "
                + "name=" + name + ", "
                + "studiedCourse=" + studiedCourse + ", "
                + "studyingCourse=" + studyingCourse + ", "
                + "totalCourses=" + totalCourses + ", "
                + "create_date=" + create_date + ", "
                + "update_date=" + update_date
                + "}";
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        // Any User can compare equal, not only this class, because the other side is read through
        // its accessors. This side's String fields are never null, so calling equals on them
        // cannot throw.
        if (o instanceof User) {
            User that = (User) o;
            return (this.id == that.id())
                    && (this.userId == that.userId())
                    && (this.sessionId.equals(that.sessionId()))
                    && (this.userName.equals(that.userName()))
                    && (this.passWord.equals(that.passWord()))
                    && (this.activate == that.activate())
                    && (this.picUrl.equals(that.picUrl()))
                    && (this.name.equals(that.name()))
                    && (this.studiedCourse == that.studiedCourse())
                    && (this.studyingCourse == that.studyingCourse())
                    && (this.totalCourses == that.totalCourses())
                    && (this.create_date == that.create_date())
                    && (this.update_date == that.update_date());
        }
        return false;
    }

    /**
     * Mixes each field into h in declaration order: multiply by 1000003, then XOR in that field's
     * hash. Longs fold their high and low halves as Long.hashCode does, and booleans use 1231/1237
     * as Boolean.hashCode does. Example: with id = 5, (5 >>> 32) ^ 5 = 5, so after the first step
     * h = 1000003 ^ 5 = 1000006.
     */
    @Override
    public int hashCode() {
        int h = 1;
        h *= 1000003;
        // The compound ^= with a long operand narrows the result back to int, so only the low 32
        // bits of the folded value are kept.
        h ^= (id >>> 32) ^ id;
        h *= 1000003;
        h ^= (userId >>> 32) ^ userId;
        h *= 1000003;
        h ^= sessionId.hashCode();
        h *= 1000003;
        h ^= userName.hashCode();
        h *= 1000003;
        h ^= passWord.hashCode();
        h *= 1000003;
        h ^= activate ? 1231 : 1237;
        h *= 1000003;
        h ^= picUrl.hashCode();
        h *= 1000003;
        h ^= name.hashCode();
        h *= 1000003;
        h ^= studiedCourse;
        h *= 1000003;
        h ^= studyingCourse;
        h *= 1000003;
        h ^= totalCourses;
        h *= 1000003;
        h ^= (create_date >>> 32) ^ create_date;
        h *= 1000003;
        h ^= (update_date >>> 32) ^ update_date;
        return h;
    }
}
