package kd.bos.workflow.engine.impl.util.workCalendar;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.workflow.engine.WfUtils;

/**
 * Static-only helper; every formatter is created inside the method that uses it, so no formatter
 * state is shared between calls.
 */
public class WorkCalendarUtil {
    /**
     * Private so the class is used only through its static methods.
     */
    private WorkCalendarUtil() {
    }

    /**
     * 工作日历
     */
    private static Log logger = LogFactory.getLog(WorkCalendarUtil.class);

    /**
     * 默认工作日工作时间
     */
    private static final String WORK_DATE_STR = "08:30-12:00,13:30-18:00";

    /**
     * 默认工作日工作分钟数
     */
    private static final int WORK_TIME_PRE_DAY = 480;

    /**
     * 时间格式
     */
    private static final String DATETIME_PATTERN = "yyyy-MM-dd HH:mm:ss";

    /**
     * Its output is the first 10 characters of the longer patterns, so holiday and half-day lists
     * hold strings that can be matched against substring(0, 10) of any timestamp string.
     */
    private static final String DATE_PATTERN = "yyyy-MM-dd";

    /**
     * Zero-padded 24-hour clock, which is what makes the many compareTo checks on HH:mm strings
     * chronological.
     */
    private static final String TIME_PATTERN = "HH:mm";

    /**
     * 1天时间数
     */
    private static final Long TIME_OF_DAY = 86400000L;

    /**
     * 获取365天的节假日
     */
    private static final int EXPIREMAXDAY = 365;

    /**
     * Map key for the schedule string, used both by the duration path's map and by
     * getCurrentDateWorkCalendar.
     */
    private static final String WORKTIMESTR = "workTimeStr";

    /**
     * Map key for the total working minutes of a day, stored as a Long and read back through
     * String.valueOf and Integer.parseInt.
     */
    private static final String WORKTIMEPREDAY = "workTimePreDay";

    /**
     * Values of the "datetype" field on calendar entries: "1" is a full workday.
     */
    private static final String DATETYPE_WORKDAY = "1";

    /**
     * "2" marks a half workday; both loaders put it in the half-day set.
     */
    private static final String DATETYPE_HALFRESTDAY = "2";

    /**
     * "3" and "4" are both collected as holidays by getLawHolidaysAndHalfWorkDays; getBetweenDate
     * treats any code other than "1" and "2" as a non-working day.
     */
    private static final String DATETYPE_HOLIDAY = "3";

    private static final String DATETYPE_RESTDAY = "4";

    private static final String LAWHOLIDAYS = "lawHolidays";

    private static final String HALFWORKDAYS = "halfWorkDays";

    /**
     * Fixed-width, 23-character pattern used throughout the duration path, so substring(0, 11) is
     * the date plus the separating space.
     */
    private static final String MILLTIME_PATTERN = "yyyy-MM-dd HH:mm:ss.SSS";

    private static final String HALFWORKTIMESTR = "halfWorkDayStr";

    /**
     * Keys of the segment-length map built by getWorkDayBetweenMills; all values are milliseconds
     * measured on the start date.
     */
    private static final String WORKDAYMILLS = "workDayMills";

    private static final String MORNINGMILLS = "morningMills";

    private static final String AFTERNOONTOMORNINGMILLS = "afternoonToMorningMills";

    private static final String RESTMILLS = "restMills";

    private static final String AFTERNOONMILLS = "afternoonMills";

    /**
     * Appended to "yyyy-MM-dd HH:mm" to reach MILLTIME_PATTERN, e.g. "<date> 12:00" becomes
     * "<date> 12:00:00.000".
     */
    private static final String MILLSSTR = ":00.000";

    /**
     * Field names on the calendar object (dateentry) and on each of its entries (workdate,
     * datetype).
     */
    private static final String WORKDATE = "workdate";

    private static final String DATETYPE = "datetype";

    private static final String DATEENTRY = "dateentry";

    /**
     * Returned by calWorkTimeDuration when the end does not come after the start.
     */
    private static final Long FLAG_DATA_ERROR = -1L;

    /**
     * 计算日历日期间隔时间Milion
     *
     * @param recordStartDate 开始时间
     * @param recordEndDate   结束时间
     * @return 时间间隔
     */
    public static Long getRealDuration(Date recordStartDate, Date recordEndDate) {
        // Any exception from loading or arithmetic below lands in the catch and yields the raw
        // wall-clock difference.
        try {
            // Both instants become fixed-width strings so that later code can compare them and cut
            // dates and times out by position.
            SimpleDateFormat simpleDateTime = new SimpleDateFormat(MILLTIME_PATTERN);
            SimpleDateFormat holiday = new SimpleDateFormat(DATE_PATTERN);
            SimpleDateFormat simpleTime = new SimpleDateFormat(TIME_PATTERN);

            String startTime = simpleDateTime.format(recordStartDate);
            String endTime = simpleDateTime.format(recordEndDate);
            //查询开始结束日期之间的工作日历
            List<WorkDateModel> workDateModels = getBetweenDate(recordStartDate, recordEndDate);
            // Filled with "yyyy-MM-dd" strings; a full workday goes into neither list and is
            // treated as a normal day by calWorkTimeDuration.
            List<String> lawHolidayList = new ArrayList<>(workDateModels.size());
            List<String> halfWorkDayList = new ArrayList<>(workDateModels.size());
            // Called before the emptiness check; with an empty list getWorkDayStr simply returns
            // its defaults, so this order is harmless.
            Map<String, String> map = getWorkDayStr(workDateModels, simpleTime);
            String workTimeStr = map.get(WORKTIMESTR);
            String halfWorkDayStr = map.get(HALFWORKTIMESTR);
            // No calendar entries in range: the plain difference is returned, e.g. 09:00 to 10:00
            // gives 3,600,000 regardless of schedule.
            if (!WfUtils.isNotEmptyForCollection(workDateModels)) {
                return recordEndDate.getTime() - recordStartDate.getTime();
            }
            for (WorkDateModel workDate : workDateModels) {
                // The half-day flag is checked first, so a half workday is never also listed as a
                // holiday even though its workDay flag is true.
                if (null != workDate.isHalfWorkDay() && workDate.isHalfWorkDay()) {
                    halfWorkDayList.add(holiday.format(workDate.getCurrentDate()));
                } else if (null != workDate.getWorkDay() && !workDate.getWorkDay()) {
                    lawHolidayList.add(holiday.format(workDate.getCurrentDate()));
                }
            }
            // Finds the earliest calendar entry so coverage of the start date can be checked.
            Optional<WorkDateModel> min = workDateModels.stream().min(Comparator.comparing(WorkDateModel::getCurrentDate));
            // If the earliest entry's date sorts after the start date, the first day has no
            // calendar data and the wall-clock difference is used instead.
            if (min.isPresent() && min.get().getCurrentDate() != null
                    && holiday.format(min.get().getCurrentDate()).compareTo(startTime.substring(0, 10)) > 0) {
                return recordEndDate.getTime() - recordStartDate.getTime();
            }
            return calWorkTimeDuration(startTime, endTime, lawHolidayList, halfWorkDayList, workTimeStr, halfWorkDayStr);

        } catch (Exception e) {
            // Only the message is logged; the caller still gets a usable value, the raw elapsed
            // milliseconds.
            logger.warn(String.format("calculate workTime duration occurred exception:[%s]", e.getMessage()));
            return recordEndDate.getTime() - recordStartDate.getTime();
        }

    }

    /**
     * 解析工作日工作时间，半天工作时间
     *
     * @param workDateModels
     * @param simpleTime
     * @return
     */
    private static Map<String, String> getWorkDayStr(List<WorkDateModel> workDateModels, SimpleDateFormat simpleTime) {
        // Defaults match WORK_DATE_STR and a half day running from 08:30 to 13:30.
        Map<String, String> ret = new HashMap<>(2);
        ret.put(WORKTIMESTR, WORK_DATE_STR);
        ret.put(HALFWORKTIMESTR, "08:30-13:30");
        // Only the first model is read; getBetweenDate builds every model from the same header
        // hour and minute fields, so all share the same times of day.
        if (null != workDateModels && workDateModels.size() > 0) {
            WorkDateModel workDateModel = workDateModels.get(0);
            // Each boundary is the model's instant formatted as HH:mm, with the literal as a
            // fallback when that text is empty.
            String amBegin = WfUtils.isEmpty(simpleTime.format(workDateModel.getBeginAm())) ? "08:30"
                    : simpleTime.format(workDateModel.getBeginAm());
            String amEnd = WfUtils.isEmpty(simpleTime.format(workDateModel.getEndAm())) ? "12:00"
                    : simpleTime.format(workDateModel.getEndAm());
            String pmBegin = WfUtils.isEmpty(simpleTime.format(workDateModel.getBeginPm())) ? "13:30"
                    : simpleTime.format(workDateModel.getBeginPm());
            String pmEnd = WfUtils.isEmpty(simpleTime.format(workDateModel.getEndPm())) ? "18:00"
                    : simpleTime.format(workDateModel.getEndPm());
            String workTimeStr = amBegin + "-" + amEnd + "," + pmBegin + "-" + pmEnd;
            ret.put(WORKTIMESTR, workTimeStr);
            // Morning and afternoon lengths in milliseconds; with the default schedule 12,600,000
            // and 16,200,000.
            long morning = workDateModel.getEndAm().getTime() - workDateModel.getBeginAm().getTime();
            long afternoon = workDateModel.getEndPm().getTime() - workDateModel.getBeginPm().getTime();
            // Divides by 120000 to turn milliseconds into minutes and halve them: (210 + 270)
            // minutes / 2 = 240.
            int halfWorkMin = Integer.parseInt(String.valueOf((morning + afternoon) / (60000 * 2)));
            Date begin = workDateModel.getBeginAm();
            // Half-day end is morning start plus half the day's minutes, e.g. 08:30 + 240 = 12:30,
            // giving "08:30-12:30"; this window can run past the morning end into the lunch break.
            Calendar c = Calendar.getInstance();
            c.setTime(begin);
            c.add(Calendar.MINUTE, halfWorkMin);
            Date halfDayEnd = c.getTime();
            String halfWorkDayStr = amBegin + "-" + simpleTime.format(halfDayEnd);
            ret.put(HALFWORKTIMESTR, halfWorkDayStr);
        }
        return ret;
    }

    /**
     * 按天获取开始结束日期之间的日期
     *
     * @param beginDate
     * @param endDate
     * @return
     */
    private static List<WorkDateModel> getBetweenDate(Date beginDate, Date endDate) {
        // Returns one model per calendar entry in range, or an empty list when there is no
        // calendar, no entries, or an early failure.
        List<WorkDateModel> resultList = new ArrayList<>(8);
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(DATETIME_PATTERN);
        SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_PATTERN);
        // Only the root organization's calendar is consulted.
        long rootOrgId = OrgUnitServiceHelper.getRootOrgId();
        BaseDataServiceHelper baseDataServiceHelper = new BaseDataServiceHelper();
        try {
            // Round-tripping through the seconds pattern drops the milliseconds of both bounds
            // before the range query.
            beginDate = simpleDateFormat.parse(simpleDateFormat.format(beginDate));
            endDate = simpleDateFormat.parse(simpleDateFormat.format(endDate));
            DynamicObject personalWorkCalendar =
                    baseDataServiceHelper.getWorkCalendar(rootOrgId, beginDate, endDate);
            if (null != personalWorkCalendar) {
                // Hour and minute values come as strings, later zero-padded by rebuildDateStr,
                // e.g. "8" and "30" become 08:30.
                String hbam = personalWorkCalendar.getString("hourofbegintimeam");
                String mbam = personalWorkCalendar.getString("minofbegintimeam");
                String heam = personalWorkCalendar.getString("hourofendtimeam");
                String meam = personalWorkCalendar.getString("minofendtimeam");
                String hbpm = personalWorkCalendar.getString("hourofbegintimepm");
                String mbpm = personalWorkCalendar.getString("minofbegintimepm");
                String hepm = personalWorkCalendar.getString("hourofendtimepm");
                String mepm = personalWorkCalendar.getString("minofendtimepm");
                String expiringyearfrom = WfUtils.isEmpty(personalWorkCalendar.getString("expiringyearfrom"))
                        ? getCurrentYear() : personalWorkCalendar.getString("expiringyearfrom");
                String expiringmonthfrom = WfUtils.isEmpty(personalWorkCalendar.getString("expiringmonthfrom"))
                        ? getCurrentMonth() : personalWorkCalendar.getString("expiringmonthfrom");
                String expiringyearto = WfUtils.isEmpty(personalWorkCalendar.getString("expiringyearto"))
                        ? getCurrentYear() : personalWorkCalendar.getString("expiringyearto");
                String expiringmonthto = WfUtils.isEmpty(personalWorkCalendar.getString("expiringmonthto"))
                        ? getCurrentMonth() : personalWorkCalendar.getString("expiringmonthto");

                DynamicObjectCollection dynamicObjectCollection =
                        (DynamicObjectCollection) personalWorkCalendar.get(DATEENTRY);
                // An empty or missing entry collection is only logged at debug level and the empty
                // list is returned.
                if (null != dynamicObjectCollection && dynamicObjectCollection.size() > 0) {
                    for (DynamicObject dynamicDate : dynamicObjectCollection) {
                        Date currentDate = (Date) dynamicDate.get(WORKDATE);
                        String dateType = dynamicDate.getString(DATETYPE);
                        // Truncates both bounds to midnight; an entry is kept when its workdate
                        // lies from midnight of the begin day up to midnight of the end day, both
                        // ends included.
                        Date formatBeginDate = dateFormat.parse(dateFormat.format(beginDate));
                        Date formatEndDate = dateFormat.parse(dateFormat.format(endDate));
                        if (currentDate.getTime() - formatBeginDate.getTime() >= 0
                                && currentDate.getTime() - formatEndDate.getTime() <= 0) {
                            WorkDateModel workDateModel = new WorkDateModel();
                            workDateModel.setCurrentDate(currentDate);
                            // "1" is a full workday, "2" a half workday, and every other code
                            // (including null) a non-working day.
                            if (DATETYPE_WORKDAY.equals(dateType)) {
                                workDateModel.setWorkDay(true);
                            } else if (DATETYPE_HALFRESTDAY.equals(dateType)) {
                                workDateModel.setWorkDay(true);
                                workDateModel.setHalfWorkDay(true);
                            } else {
                                workDateModel.setWorkDay(false);
                            }
                            // Each model receives four instants placed on its own date, built from
                            // the shared header times.
                            rebuildWorkDateModel(currentDate, hbam, mbam, heam, meam, hbpm, mbpm, hepm, mepm, workDateModel,
                                    simpleDateFormat);
                            resultList.add(workDateModel);
                        }
                    }
                } else {
                    logger.debug(String.format("workCalendar data is empty-【%s】,request param：【%s】-【%s】-【%s】",
                            dynamicObjectCollection, beginDate, endDate, rootOrgId));
                }
            }
        } catch (Exception e) {
            // Whatever failed (a non-numeric hour, a cast, a parse), the list is returned with the
            // entries added before the failure.
            logger.error(String.format("get workCalendar occurred exception:[%s]-[%s]", e.getStackTrace(), e.getMessage()));
        }
        return resultList;
    }

    /**
     * Mutates and returns the same model; a ParseException or NumberFormatException propagates to
     * getBetweenDate's catch.
     */
    private static WorkDateModel rebuildWorkDateModel(Date currentDate, String hbam, String mbam, String heam, String meam,
                                                      String hbpm, String mbpm, String hepm, String mepm,
                                                      WorkDateModel workDateModel, SimpleDateFormat simpleDateFormat) throws ParseException {
        // Each boundary becomes "yyyy-MM-dd HH:mm:00" on currentDate and is parsed with the
        // seconds pattern passed in.
        String beginAm = rebuildDateStr(currentDate, hbam, mbam);
        String endAm = rebuildDateStr(currentDate, heam, meam);
        String beginPm = rebuildDateStr(currentDate, hbpm, mbpm);
        String endPm = rebuildDateStr(currentDate, hepm, mepm);
        workDateModel.setBeginAm(simpleDateFormat.parse(beginAm));
        workDateModel.setEndAm(simpleDateFormat.parse(endAm));
        workDateModel.setBeginPm(simpleDateFormat.parse(beginPm));
        workDateModel.setEndPm(simpleDateFormat.parse(endPm));
        return workDateModel;
    }

    /**
     * 计算时间间隔
     *
     * @param startTime
     * @param endTime
     * @param lawHolidayList
     * @param halfWorkDayList
     * @param workTimeStr
     * @param halfWorkTimeStr
     * @return
     * @throws Exception
     */
    private static Long calWorkTimeDuration(String startTime, String endTime, List<String> lawHolidayList, List<String> halfWorkDayList,
                                            String workTimeStr, String halfWorkTimeStr) throws Exception {
        logger.debug(String.format("calculate workDuration:[%s]-[%s]-[%s]-[%s]-[%s]-[%s]", startTime,
                endTime, lawHolidayList, halfWorkDayList, workTimeStr, halfWorkTimeStr));
        try {
            // 数据错误，总截止时间小于等于开始时间，不做记录处理
            // 开始结束时间为yyyy-MM-dd HH:mm:ss.SSS, 比较的时候截取 HH:mm比较
            if (endTime.compareTo(startTime) <= 0) {
                // getRealDuration passes this -1 straight through, so equal or reversed instants
                // give -1 rather than 0 or a negative difference.
                return FLAG_DATA_ERROR;
            }
            SimpleDateFormat sdf = new SimpleDateFormat(MILLTIME_PATTERN);
            SimpleDateFormat formatter = new SimpleDateFormat(TIME_PATTERN);
            // Time-of-day of each end, zero-padded HH:mm, used for segment comparisons against the
            // schedule strings.
            String startTimeH = formatter.format(sdf.parse(startTime));
            String endTimeH = formatter.format(sdf.parse(endTime));
            // E.g. "08:30-12:00,13:30-18:00" yields mornings {08:30, 12:00}, afternoons {13:30,
            // 18:00}; halfWorkDay comes from a single "08:30-12:30" range.
            String[] workingTimes = workTimeStr.split(",");
            String morning = workingTimes[0];
            String afternoon = workingTimes[1];
            String[] mornings = morning.split("-");
            String[] afternoons = afternoon.split("-");
            String[] halfWorkDay = halfWorkTimeStr.split("-");
            DateTimeFormatter dateTimeFormatter =
                    DateTimeFormatter.ofPattern(MILLTIME_PATTERN);
            LocalDateTime startTimeLocal = LocalDateTime.parse(startTime, dateTimeFormatter);
            // 上午、下午、休息时间
            Map<String, Long> betweenMills =
                    getWorkDayBetweenMills(startTime, mornings, afternoons, sdf, startTimeLocal, dateTimeFormatter);
            // 开始结束时间
            long endMills = sdf.parse(endTime).getTime();
            long startMills = sdf.parse(startTime).getTime();
            long betweenDuration = endMills - startMills;
            // 间隔天数
            long days = betweenDuration / TIME_OF_DAY;
            // 半天工作时间
            long halfWorkMills = getHalfWorkDayBetweenMills(startTime, sdf, halfWorkDay);
            long workDayMills = betweenMills.get(WORKDAYMILLS);
            long workTotalDurations = 0L;
            // 大于1天，首尾天单独处理，中间完整算整天
            if (days > 0) {
                // Start day counts from the start time to the end of that day's working hours
                // (anotherDay = false).
                long durationBegin = getDuration(startTime, startTimeH, halfWorkDay, sdf, mornings, afternoons,
                        betweenMills, lawHolidayList, halfWorkDayList, false);
                // End day counts from the start of that day's working hours up to the end time
                // (anotherDay = true).
                long durationEnd = getDuration(endTime, endTimeH, halfWorkDay, sdf, mornings, afternoons,
                        betweenMills, lawHolidayList, halfWorkDayList, true);
                workTotalDurations = durationBegin + durationEnd;
                // Visits the `days` dates following the start date; when it reaches the end date
                // that date adds 0 because durationEnd already covers it. Day 1 17:00 to day 4
                // 09:00 visits days 2 and 3; day 1 09:00 to day 3 17:00 (days = 2) visits day 2
                // and skips day 3.
                for (int i = 0; i < days; i++) {
                    startTimeLocal = startTimeLocal.plusDays(1);
                    startTime = startTimeLocal.format(dateTimeFormatter);
                    long workDuration = 0L;
                    if (!startTime.substring(0, 10).equals(endTime.substring(0, 10))) {
                        // Intermediate dates add a half window, nothing for a holiday, or a full
                        // working day.
                        if (halfWorkDayList.contains(startTime.substring(0, 10))) {
                            workDuration = halfWorkMills;
                        } else if (lawHolidayList.contains(startTime.substring(0, 10))) {
                            workDuration = 0L;
                        } else {
                            workDuration = workDayMills;
                        }
                    }
                    workTotalDurations += workDuration;
                }
            } else {
                // Under 24 hours apart, so the end falls on the start date or the next one.
                boolean isSameDay = startTime.substring(0, 10).equals(endTime.substring(0, 10));
                if (halfWorkDayList.contains(startTime.substring(0, 10))) {
                    if (isSameDay) {
                        // Both ends on the same half workday: only the overlap with the half
                        // window counts.
                        workTotalDurations = getCalHalfWorkDuration(startTime, startTimeH, endTime, endTimeH, sdf, halfWorkDay);
                    } else {
                        // Crosses midnight: remainder of the half day plus the end day's portion
                        // chosen by its own type.
                        long halfToday = getHalfWorkDayDuration(startTime, startTimeH, halfWorkDay, sdf, false);
                        long endDayDuration = getDuration(endTime, endTimeH, halfWorkDay, sdf, mornings, afternoons,
                                betweenMills, lawHolidayList, halfWorkDayList, true);
                        workTotalDurations = halfToday + endDayDuration;
                    }
                } else if (lawHolidayList.contains(startTime.substring(0, 10))) {
                    if (isSameDay) {
                        // A holiday that contains both ends contributes nothing.
                        workTotalDurations = 0L;
                    } else {
                        // Start on a holiday and end on the next day: only the end day's portion
                        // counts.
                        workTotalDurations = getDuration(endTime, endTimeH, halfWorkDay, sdf, mornings, afternoons,
                                betweenMills, lawHolidayList, halfWorkDayList, true);
                    }
                } else {
                    if (isSameDay) {
                        // Both ends on the same workday: piecewise overlap with the morning and
                        // afternoon segments.
                        workTotalDurations = getCalWorkDayDuration(startTime, startTimeH, endTime, endTimeH, mornings, afternoons, sdf
                                , betweenMills);
                    } else if (lawHolidayList.contains(endTime.substring(0, 10))) {
                        // Next day is a holiday: only the remainder of the start day counts.
                        workTotalDurations = getWorkDayDuration(startTime, startTimeH, mornings, afternoons, sdf, betweenMills, false);
                    } else if (halfWorkDayList.contains(endTime.substring(0, 10))) {
                        // Next day is a half workday: start-day remainder plus the elapsed part of
                        // the half window.
                        long workDayDuration = getWorkDayDuration(startTime, startTimeH, mornings, afternoons, sdf,
                                betweenMills, false);
                        long halfWorkDayDuration = getHalfWorkDayDuration(endTime, endTimeH, halfWorkDay, sdf, true);
                        workTotalDurations = workDayDuration + halfWorkDayDuration;
                    } else {
                        // Both days are workdays: start-day remainder plus end-day elapsed part.
                        long workDayStart = getWorkDayDuration(startTime, startTimeH, mornings, afternoons, sdf, betweenMills, false);
                        long workDatEnd = getWorkDayDuration(endTime, endTimeH, mornings, afternoons, sdf, betweenMills, true);
                        workTotalDurations = workDayStart + workDatEnd;
                    }
                    // Returns here, so the result debug log below is written only for the half-day
                    // and holiday branches.
                    return workTotalDurations;
                }
            }
            logger.debug(String.format("calculate workDuration result:[%s]", workTotalDurations));
            return workTotalDurations;
        } catch (Exception e) {
            // Wraps any failure; getRealDuration catches it and falls back to elapsed wall-clock
            // time.
            throw new Exception(e);
        }
    }

    /**
     * startMills-endMills 封装工作日工作时间
     *
     * @param startTime
     * @param startTimeH
     * @param endTime
     * @param endTimeH
     * @param mornings
     * @param afternoons
     * @param sdf
     * @param betweenMills
     * @return
     * @throws ParseException
     */
    private static long getCalWorkDayDuration(String startTime, String startTimeH, String endTime, String endTimeH,
                                              String[] mornings, String[] afternoons, SimpleDateFormat sdf, Map<String, Long> betweenMills) throws ParseException {
        // Both times are on one workday; each is placed before the morning, in the morning, in the
        // lunch break, in the afternoon or after it, and combinations matching no branch leave the
        // result at 0.
        long workDuration = 0L;
        if (startTimeH.compareTo(mornings[0]) < 0) {
            // Start before the morning start: only the portion of each segment up to the end
            // counts.
            if (endTimeH.compareTo(mornings[0]) < 0) {
                workDuration = 0L;
            } else if (endTimeH.compareTo(mornings[0]) >= 0 && endTimeH.compareTo(mornings[1]) < 0) {
                // End inside the morning: time since the morning start.
                workDuration = sdf.parse(endTime).getTime() - sdf.parse(endTime.substring(0, 11).concat(mornings[0])
                        .concat(MILLSSTR)).getTime();
            } else if (endTimeH.compareTo(mornings[1]) >= 0 && endTimeH.compareTo(afternoons[0]) < 0) {
                // End in the lunch break: the whole morning.
                workDuration = betweenMills.get(MORNINGMILLS);
            } else if (endTimeH.compareTo(afternoons[0]) >= 0 && endTimeH.compareTo(afternoons[1]) < 0) {
                // End in the afternoon: full morning plus time since the afternoon start.
                workDuration = betweenMills.get(MORNINGMILLS) + (sdf.parse(endTime).getTime()
                        - sdf.parse(endTime.substring(0, 11).concat(afternoons[0]).concat
                        (MILLSSTR)).getTime());
            } else if (endTimeH.compareTo(afternoons[1]) > 0) {
                workDuration = betweenMills.get(WORKDAYMILLS);
            }
        } else if (startTimeH.compareTo(mornings[0]) >= 0 && startTimeH.compareTo(mornings[1]) < 0) {
            if (endTimeH.compareTo(mornings[0]) >= 0 && endTimeH.compareTo(mornings[1]) < 0) {
                // Both in the morning: the plain difference.
                workDuration = sdf.parse(endTime).getTime() - sdf.parse(startTime).getTime();
            } else if (endTimeH.compareTo(mornings[1]) >= 0 && endTimeH.compareTo(afternoons[0]) < 0) {
                // End in the lunch break: from the start up to the morning end.
                workDuration =
                        sdf.parse(endTime.substring(0, 11).concat(mornings[1])
                                .concat(MILLSSTR)).getTime() -
                                sdf.parse(startTime).getTime();
            } else if (endTimeH.compareTo(afternoons[0]) >= 0 && endTimeH.compareTo(afternoons[1]) < 0) {
                // Start in the morning, end in the afternoon: the difference minus the lunch
                // break, e.g. 10:00 to 15:00 is 5 h - 1.5 h = 3.5 h (12,600,000 ms).
                workDuration = sdf.parse(endTime).getTime() - sdf.parse(startTime).getTime() - betweenMills.get(RESTMILLS);
            } else if (endTimeH.compareTo(afternoons[1]) >= 0) {
                // End after the afternoon end: rest of the morning plus the whole afternoon.
                workDuration =
                        sdf.parse(endTime.substring(0, 11).concat(mornings[1])
                                .concat(MILLSSTR)).getTime() -
                                sdf.parse(startTime).getTime() + betweenMills.get(AFTERNOONMILLS);
            }
        } else if (startTimeH.compareTo(mornings[1]) >= 0 && startTimeH.compareTo(afternoons[0]) < 0) {
            if (endTimeH.compareTo(mornings[1]) >= 0 && endTimeH.compareTo(afternoons[0]) < 0) {
                // Start and end both in the lunch break: no working time.
                workDuration = 0L;
            } else if (endTimeH.compareTo(afternoons[0]) >= 0 && endTimeH.compareTo(afternoons[1]) < 0) {
                // Start in the lunch break: only time since the afternoon start counts.
                workDuration =
                        sdf.parse(endTime).getTime() -
                                sdf.parse(endTime.substring(0, 11).concat(afternoons[0])
                                        .concat(MILLSSTR)).getTime();
            } else if (endTimeH.compareTo(afternoons[1]) >= 0) {
                workDuration = betweenMills.get(AFTERNOONMILLS);
            }
        } else if (startTimeH.compareTo(afternoons[0]) >= 0 && startTimeH.compareTo(afternoons[1]) < 0) {
            if (endTimeH.compareTo(afternoons[0]) >= 0 && endTimeH.compareTo(afternoons[1]) < 0) {
                // Both in the afternoon: the plain difference.
                workDuration = sdf.parse(endTime).getTime() - sdf.parse(startTime).getTime();
            } else if (endTimeH.compareTo(afternoons[1]) >= 0) {
                // End after the afternoon end: from the start up to the afternoon end.
                workDuration =
                        sdf.parse(endTime.substring(0, 11).concat(afternoons[1])
                                .concat(MILLSSTR)).getTime() -
                                sdf.parse(startTime).getTime();
            }
        } else if (startTimeH.compareTo(afternoons[1]) > 0 && endTimeH.compareTo(afternoons[1]) > 0) {
            workDuration = 0L;
        }
        return workDuration;
    }

    /**
     * startMills-endMills 封装半工作日工作时间
     *
     * @param startTime
     * @param startTimeH
     * @param endTime
     * @param endTimeH
     * @param sdf
     * @param halfWorkDayStr
     * @return
     * @throws ParseException
     */
    private static long getCalHalfWorkDuration(String startTime, String startTimeH, String endTime, String endTimeH,
                                               SimpleDateFormat sdf, String[] halfWorkDayStr) throws ParseException {
        // Same-date half workday: only the overlap with [halfWorkDayStr[0], halfWorkDayStr[1])
        // counts, e.g. window 08:30-12:30 with start 07:00 and end 10:00 gives 1.5 h.
        long workDurations = 0L;
        if (endTimeH.compareTo(halfWorkDayStr[0]) < 0) {
            // The end is before the window opens, so nothing overlaps.
            workDurations = 0L;
        } else if (endTimeH.compareTo(halfWorkDayStr[0]) >= 0 && endTimeH.compareTo(halfWorkDayStr[1]) < 0) {
            if (startTimeH.compareTo(halfWorkDayStr[0]) < 0) {
                workDurations =
                        sdf.parse(endTime).getTime() -
                                sdf.parse(endTime.substring(0, 11).concat(halfWorkDayStr[0])
                                        .concat(MILLSSTR)).getTime();
            } else if (startTimeH.compareTo(halfWorkDayStr[0]) >= 0 && startTimeH.compareTo(halfWorkDayStr[1]) < 0) {
                workDurations =
                        sdf.parse(endTime).getTime() -
                                sdf.parse(startTime).getTime();

            } else if (startTimeH.compareTo(halfWorkDayStr[1]) >= 0) {
                workDurations = 0L;
            }
        } else if (endTimeH.compareTo(halfWorkDayStr[1]) >= 0) {
            if (startTimeH.compareTo(halfWorkDayStr[0]) < 0) {
                // Start before the window and end after it: the full window length.
                long begin =
                        sdf.parse(endTime.substring(0, 11).
                                concat(halfWorkDayStr[0])
                                .concat(MILLSSTR)).getTime();
                long end =
                        sdf.parse(endTime.substring(0, 11).
                                concat(halfWorkDayStr[1])
                                .concat(MILLSSTR)).getTime();
                workDurations = end - begin;
            } else if (startTimeH.compareTo(halfWorkDayStr[0]) >= 0 && startTimeH.compareTo(halfWorkDayStr[1]) < 0) {
                // Start inside the window: from the start up to the window end.
                workDurations =
                        sdf.parse(endTime.substring(0, 11).
                                concat(halfWorkDayStr[1])
                                .concat(MILLSSTR)).getTime() -
                                sdf.parse(startTime).getTime();
            } else if (startTimeH.compareTo(halfWorkDayStr[1]) >= 0) {
                workDurations = 0L;
            }
        }
        return workDurations;
    }

    /***
     * 封装首尾日时长
     * */

    private static long getDuration(String time, String timeH, String[] halfWorkDay, SimpleDateFormat sdf, String[] mornings,
                                    String[] afternoons, Map<String, Long> betweenMills, List<String> lawHolidayList, List<String> halfWorkDayList,
                                    boolean anotherDay) throws ParseException {
        // Boundary-day portion chosen by the date's type: anotherDay true measures from that day's
        // working start up to `time` (an end day), false from `time` to that day's working end (a
        // start day).
        long duration = 0L;
        if (halfWorkDayList.contains(time.substring(0, 10))) {
            duration = getHalfWorkDayDuration(time, timeH, halfWorkDay, sdf, anotherDay);
        } else if (lawHolidayList.contains(time.substring(0, 10))) {
            duration = 0L;
        } else {
            duration = getWorkDayDuration(time, timeH, mornings, afternoons, sdf, betweenMills, anotherDay);
        }
        return duration;
    }

    /***
     * 封装半天工作时长
     * */
    private static long getHalfWorkDayDuration(String time, String timeH, String[] halfWorkDay, SimpleDateFormat sdf,
                                               boolean anotherDay) throws ParseException {
        // Window is rebuilt on the date of `time`; e.g. with 08:30-12:30 and time 10:00 an end day
        // yields 90 minutes and a start day 240 - 90 = 150 minutes.
        long workDuration = 0L;
        long begin = sdf.parse(time.substring(0, 11).concat(halfWorkDay[0]).concat(MILLSSTR)).getTime();
        long end = sdf.parse(time.substring(0, 11).concat(halfWorkDay[1]).concat(MILLSSTR)).getTime();
        long halfDayDuration = end - begin;
        // Before the window: an end day has worked nothing yet, a start day still has the whole
        // half day ahead.
        if (timeH.compareTo(halfWorkDay[0]) < 0) {
            if (anotherDay) {
                workDuration = 0L;
            } else {
                workDuration = halfDayDuration;
            }
        } else if (timeH.compareTo(halfWorkDay[0]) > 0 && timeH.compareTo(halfWorkDay[1]) <= 0) {
            if (anotherDay) {
                workDuration = sdf.parse(time).getTime() - sdf.parse(time.substring(0, 11).concat(halfWorkDay[0])
                        .concat(MILLSSTR)).getTime();
            } else {
                long halfOfWorkDayDuration = sdf.parse(time).getTime() - sdf.parse(time.substring(0, 11).concat(halfWorkDay[0])
                        .concat(MILLSSTR)).getTime();
                workDuration = halfDayDuration - halfOfWorkDayDuration;
            }
        } else if (timeH.compareTo(halfWorkDay[1]) > 0) {
            if (anotherDay) {
                workDuration = halfDayDuration;
            } else {
                workDuration = 0L;
            }
        }
        return workDuration;
    }

    /***
     * 封装工作日时长
     * */

    private static long getWorkDayDuration(String time, String timeH, String[] mornings, String[] afternoons, SimpleDateFormat
            sdf, Map<String, Long> betweenMills,
                                           boolean anotherDay) throws ParseException {
        // With the default schedule and time 10:00, an end day yields 90 minutes (5,400,000 ms)
        // and a start day 480 - 90 = 390 minutes.
        long workDuration = 0L;
        long allDayDuration = betweenMills.get(WORKDAYMILLS);
        // At or before the morning start: an end day has worked nothing, a start day keeps the
        // whole day.
        if (timeH.compareTo(mornings[0]) <= 0) {
            if (anotherDay) {
                workDuration = 0L;
            } else {
                workDuration = allDayDuration;
            }
        } else if (timeH.compareTo(mornings[0]) > 0 && timeH.compareTo(mornings[1]) <= 0) {
            // Inside the morning: end day counts time since the morning start, start day counts
            // the full day minus that.
            if (anotherDay) {
                workDuration = sdf.parse(time).getTime() - sdf.parse(time.substring(0, 11).concat(mornings[0])
                        .concat(MILLSSTR)).getTime();
            } else {
                long morningDuration = sdf.parse(time).getTime() - sdf.parse(time.substring(0, 11).concat(mornings[0])
                        .concat(MILLSSTR)).getTime();
                workDuration = allDayDuration - morningDuration;
            }
        } else if (timeH.compareTo(mornings[1]) > 0 && timeH.compareTo(afternoons[0]) <= 0) {
            // In the lunch break: end day has the whole morning behind it, start day the whole
            // afternoon ahead.
            if (anotherDay) {
                workDuration = betweenMills.get(MORNINGMILLS);
            } else {
                workDuration = betweenMills.get(AFTERNOONMILLS);
            }
        } else if (timeH.compareTo(afternoons[0]) > 0 && timeH.compareTo(afternoons[1]) <= 0) {
            // Inside the afternoon, e.g. 15:00: end day 210 + 90 = 300 minutes, start day 270 - 90
            // = 180 minutes.
            if (anotherDay) {
                workDuration = betweenMills.get(MORNINGMILLS) + sdf.parse(time).getTime() - sdf.parse(time.substring(0, 11)
                        .concat(afternoons[0]).concat(MILLSSTR)).getTime();
            } else {
                workDuration = betweenMills.get(AFTERNOONMILLS) - (sdf.parse(time).getTime() - sdf.parse(time.substring(0, 11)
                        .concat(afternoons[0]).concat(MILLSSTR)).getTime());
            }
        } else if (timeH.compareTo(afternoons[1]) > 0) {
            // After the afternoon end: end day counts the whole day, start day nothing.
            if (anotherDay) {
                workDuration = allDayDuration;
            } else {
                workDuration = 0L;
            }
        }
        return workDuration;
    }

    /**
     * 半天时长
     *
     * @param startTime
     * @param sdf
     * @param halfWorkDayStr
     * @return
     * @throws ParseException
     */
    private static long getHalfWorkDayBetweenMills(String startTime, SimpleDateFormat sdf, String[] halfWorkDayStr) throws ParseException {
        // Half window length on the start date, e.g. 08:30-12:30 gives 14,400,000 ms.
        long startMills = sdf.parse(startTime.substring(0, 11).concat(halfWorkDayStr[0]).concat(MILLSSTR)).getTime();
        long endMills = sdf.parse(startTime.substring(0, 11).concat(halfWorkDayStr[1]).concat(MILLSSTR)).getTime();
        return endMills - startMills;
    }

    /**
     * 工作日各时段时长
     *
     * @param startTime
     * @param mornings
     * @param afternoons
     * @param sdf
     * @param startTimeLocal
     * @param dateTimeFormatter
     * @return
     * @throws ParseException
     */
    private static Map<String, Long> getWorkDayBetweenMills(String startTime, String[] mornings, String[] afternoons,
                                                            SimpleDateFormat sdf,
                                                            LocalDateTime startTimeLocal, DateTimeFormatter dateTimeFormatter) throws ParseException {
        // All segments are laid on the start date; with the default schedule the morning is
        // 12,600,000 ms, lunch 5,400,000, afternoon 16,200,000.
        Map<String, Long> ret = new HashMap<>(8);
        long amStart = sdf.parse(startTime.substring(0, 11).concat(mornings[0]).concat(MILLSSTR)).getTime();
        long amEnd = sdf.parse(startTime.substring(0, 11).concat(mornings[1]).concat(MILLSSTR)).getTime();
        long morningMills = amEnd - amStart;
        long startMin = sdf.parse(startTime.substring(0, 11).concat(afternoons[1]).concat(MILLSSTR)).getTime();
        // The evening-to-morning gap spans into the next day, e.g. 18:00 to 08:30 is 14.5 h
        // (52,200,000 ms).
        LocalDateTime newStartTimeLocal = startTimeLocal.plusDays(1);
        long endTMin = sdf.parse(newStartTimeLocal.format(dateTimeFormatter).substring(0, 11)
                .concat(mornings[0]).concat(MILLSSTR)).getTime();
        long afternoonToMorningMills = endTMin - startMin;
        long restStart = sdf.parse(startTime.substring(0, 11).concat(mornings[1]).concat(MILLSSTR)).getTime();
        long restEnd = sdf.parse(startTime.substring(0, 11).concat(afternoons[0]).concat(MILLSSTR)).getTime();
        long restMills = restEnd - restStart;
        long pmStart = sdf.parse(startTime.substring(0, 11).concat(afternoons[0]).concat(MILLSSTR)).getTime();
        long pmEnd = sdf.parse(startTime.substring(0, 11).concat(afternoons[1]).concat(MILLSSTR)).getTime();
        long afternoonMills = pmEnd - pmStart;
        // A working day is morning plus afternoon only, 28,800,000 ms (8 h) with the defaults.
        ret.put(WORKDAYMILLS, morningMills + afternoonMills);
        ret.put(MORNINGMILLS, morningMills);
        ret.put(AFTERNOONTOMORNINGMILLS, afternoonToMorningMills);
        ret.put(RESTMILLS, restMills);
        ret.put(AFTERNOONMILLS, afternoonMills);
        return ret;
    }

    /**
     * 判断企业是否配置日历
     *
     * @return
     */
    public static boolean getIsHavingWorkCalendarForGroup() {
        // True when the root organization has a calendar at all, via the lookup without a date
        // range.
        BaseDataServiceHelper baseDataServiceHelper = new BaseDataServiceHelper();
        long rootOrgId = OrgUnitServiceHelper.getRootOrgId();
        DynamicObject dynamicObject = baseDataServiceHelper.getWorkCalendar(rootOrgId);
        if (null == dynamicObject) {
            return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }

    /**
     * Date.getYear() returns the year minus 1900, and that number is what this returns as a
     * string.
     */
    private static String getCurrentYear() {
        Date currentDate = new Date();
        return String.valueOf(currentDate.getYear());
    }

    /**
     * Date.getMonth() is zero-based, so January gives "0".
     */
    private static String getCurrentMonth() {
        Date currentDate = new Date();
        return String.valueOf(currentDate.getMonth());
    }


    /**
     * 获取基于日历的超时时间
     *
     * @param timeUnit
     * @param timeValue
     * @return
     */
    public static Date getCalculationWorkCalendar(String timeUnit, String timeValue) throws ParseException {
        // Deadline as a Date: now plus `timeValue` working units, or null when the unit is unknown
        // or the calculation yields no result.
        logger.debug(String.format("begin execute getCalculationWorkCalendar:[%s]-[%s]", timeUnit, timeValue));
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(DATETIME_PATTERN);
        // The current time goes through the seconds pattern, so milliseconds are dropped before
        // the calculation.
        String currentDate = simpleDateFormat.format(new Date());
        String resultDate = null;
        // Today's calendar entry supplies the schedule; an empty map (no entry for today) keeps
        // the defaults.
        Map<String, Object> temp = getCurrentWorkCalendarDate();
        String workingTimeStr = WORK_DATE_STR;
        int workTimePreDay = WORK_TIME_PRE_DAY;
        if (WfUtils.isNotEmptyForMap(temp)) {
            workingTimeStr = (String) temp.get(WORKTIMESTR);
            // The stored value is a Long held as Object, hence the String.valueOf and parseInt.
            workTimePreDay = Integer.parseInt(String.valueOf(temp.get(WORKTIMEPREDAY)));
        }
        Map<String, List<String>> lawHolidaysAndHalfWorkDays = getLawHolidaysAndHalfWorkDays();
        // An empty timeValue counts as 0 minutes; a non-numeric one throws NumberFormatException
        // to the caller.
        int tempValue = WfUtils.isEmpty(timeValue) ? 0 : Integer.parseInt(timeValue);
        // Units are matched case-insensitively and converted to minutes: "hour" 3 gives 180, "day"
        // 2 with 480 minutes a day gives 960.
        if (timeUnit.equalsIgnoreCase("min")) {
            resultDate = getWorkExpireTime(currentDate, tempValue, workingTimeStr, workTimePreDay, lawHolidaysAndHalfWorkDays);
        } else if (timeUnit.equalsIgnoreCase("hour")) {
            resultDate = getWorkExpireTime(currentDate, tempValue * 60, workingTimeStr, workTimePreDay, lawHolidaysAndHalfWorkDays);
        } else if (timeUnit.equalsIgnoreCase("day")) {
            resultDate = getWorkExpireTime(currentDate, tempValue * workTimePreDay, workingTimeStr, workTimePreDay,
                    lawHolidaysAndHalfWorkDays);
        } else {
            // Unknown unit: resultDate stays null and the method returns null.
            logger.debug(String.format("the timeunit is error-[%s] ", timeUnit));
        }
        // getWorkExpireTime returns an empty string after a ParseException, which also leads to
        // null here.
        if (WfUtils.isNotEmpty(resultDate)) {
            return simpleDateFormat.parse(resultDate);
        }
        return null;
    }

    /**
     * 获取当前工作日历日期
     */

    private static Map<String, Object> getCurrentWorkCalendarDate() {
        // Returns the schedule string and daily minutes for today, or an empty map when today has
        // no calendar entry.
        Map<String, Object> result = new HashMap<>(2);
        Date today = new Date();
        // Same begin and end, so getBetweenDate keeps only entries dated at midnight of today.
        List<WorkDateModel> dateModels = getBetweenDate(today, today);
        if (WfUtils.isNotEmptyForCollection(dateModels)) {
            result = getCurrentDateWorkCalendar(dateModels.get(0));
        }
        return result;
    }


    /**
     * 获取工作日时间字符串截取
     *
     * @param workDateModel
     * @return
     */
    private static Map<String, Object> getCurrentDateWorkCalendar(WorkDateModel workDateModel) {
        // E.g. boundaries 08:30, 12:00, 13:30, 18:00 give "08:30-12:00,13:30-18:00" and 210 + 270
        // = 480 minutes.
        SimpleDateFormat hourFormat = new SimpleDateFormat(TIME_PATTERN);
        Map<String, Object> result = new HashMap<>(2);
        Date beginAm = workDateModel.getBeginAm();
        Date endAm = workDateModel.getEndAm();
        Date beginPm = workDateModel.getBeginPm();
        Date endPm = workDateModel.getEndPm();
        String beginAmStr = hourFormat.format(beginAm);
        String endAmStr = hourFormat.format(endAm);
        String beginPmStr = hourFormat.format(beginPm);
        String endPmStr = hourFormat.format(endPm);
        result.put(WORKTIMESTR, beginAmStr + "-" + endAmStr + "," + beginPmStr + "-" + endPmStr);
        // Milliseconds divided by 60000 give whole minutes, truncating any remainder.
        Long amMin = (endAm.getTime() - beginAm.getTime()) / 60000;
        Long pmMin = (endPm.getTime() - beginPm.getTime()) / 60000;
        result.put(WORKTIMEPREDAY, amMin + pmMin);
        return result;
    }


    /**
     * 获取企业日历未来365天内的所有法定假日和半天工作日 并且是在时间范围内
     *
     * @return
     */
    private static Map<String, List<String>> getLawHolidaysAndHalfWorkDays() throws ParseException {
        // Both keys are put on every return, so callers can read either list without a null check;
        // the lists may be empty.
        Map<String, List<String>> ret = new HashMap<>(2);
        List<String> holidays = new ArrayList<>(16);
        List<String> halfWorkDays = new ArrayList<>(16);
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(DATE_PATTERN);
        SimpleDateFormat dateFormat = new SimpleDateFormat(DATETIME_PATTERN);
        Date currentDate = new Date();
        Calendar c = Calendar.getInstance();
        c.setTime(currentDate);
        // Window runs from now to now plus 365 days, both truncated to whole seconds.
        c.add(Calendar.DAY_OF_YEAR, EXPIREMAXDAY);
        Date endDate = dateFormat.parse(dateFormat.format(c.getTime()));
        long rootOrgId = OrgUnitServiceHelper.getRootOrgId();
        BaseDataServiceHelper baseDataServiceHelper = new BaseDataServiceHelper();
        DynamicObject workCalendar = baseDataServiceHelper.getWorkCalendar(rootOrgId,
                dateFormat.parse(dateFormat.format(currentDate)), endDate);
        if (null != workCalendar) {
            DynamicObjectCollection dateentry = workCalendar.getDynamicObjectCollection(DATEENTRY);
            if (null != dateentry && dateentry.size() > 0) {
                for (DynamicObject date : dateentry) {
                    Date temp = date.getDate(WORKDATE);
                    String dateType = date.getString(DATETYPE);
                    // "3" and "4" become holidays and "2" a half workday; "1" and any other code
                    // appear in neither list and so count as full workdays.
                    if (DATETYPE_HOLIDAY.equals(dateType) || DATETYPE_RESTDAY.equals(dateType)) {
                        holidays.add(simpleDateFormat.format(temp));
                    } else if (DATETYPE_HALFRESTDAY.equals(dateType)) {
                        halfWorkDays.add(simpleDateFormat.format(temp));
                    }
                }
            }
        }
        ret.put(LAWHOLIDAYS, holidays);
        ret.put(HALFWORKDAYS, halfWorkDays);
        return ret;
    }

    /**
     * Pads single-digit values, e.g. hour "8" and minute "5" give "<date> 08:05:00"; a non-numeric
     * value throws NumberFormatException.
     */
    private static String rebuildDateStr(Date currentDate, String hour, String min) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(DATE_PATTERN);
        String dateStr = simpleDateFormat.format(currentDate);
        if (Integer.parseInt(hour) < 10) {
            hour = "0" + hour;
        }
        if (Integer.parseInt(min) < 10) {
            min = "0" + min;
        }
        return dateStr + " " + hour + ":" + min + ":00";
    }

    private static String getWorkExpireTime(String startTime, int timeout, String workingTimeStr, int workTimePreDay,
                                            Map<String, List<String>> lawHolidaysAndHalfWorkDays) {
        // Returns "yyyy-MM-dd HH:mm:ss", or "" when a ParseException occurs.
        String expireTime = "";
        try {
            SimpleDateFormat sdf = new SimpleDateFormat(DATETIME_PATTERN);
            // Same splitting as the duration path: mornings and afternoons each hold a begin and
            // an end.
            String[] workingTimes = workingTimeStr.split(",");
            String morning = workingTimes[0];
            String afternoon = workingTimes[1];
            String[] mornings = morning.split("-");
            String[] afternoons = afternoon.split("-");
            DateTimeFormatter dateTimeFormatter =
                    DateTimeFormatter.ofPattern(DATETIME_PATTERN);
            LocalDateTime startTimeLocal = LocalDateTime.parse(startTime, dateTimeFormatter);
            // Both lists are present whenever getLawHolidaysAndHalfWorkDays returns.
            List<String> lawHolidayList = lawHolidaysAndHalfWorkDays.get(LAWHOLIDAYS);
            List<String> halfWorkDayList = lawHolidaysAndHalfWorkDays.get(HALFWORKDAYS);
            // 开始时间如果是节假日，算到下一个工作日
            while (lawHolidayList.contains(startTimeLocal.format(dateTimeFormatter).substring(0, 10))) {
                // Each skipped holiday resets the start to the morning start of the following day,
                // e.g. a start at 15:00 on a holiday becomes 08:30:00 the next day; half workdays
                // are not skipped.
                startTimeLocal = startTimeLocal.plusDays(1);
                startTime = startTimeLocal.format(dateTimeFormatter).substring(0, 11).concat(mornings[0]).concat(":00");
                startTimeLocal = LocalDateTime.parse(startTime, dateTimeFormatter);
            }
            // The unit is half a day in minutes, 480 / 2 = 240; integer division drops an odd
            // minute.
            expireTime = getCalculateExpireTime(startTime, sdf, mornings, afternoons, timeout, workTimePreDay / 2,
                    startTimeLocal, dateTimeFormatter, lawHolidayList, halfWorkDayList);
        } catch (ParseException e) {
            logger.warn(String.format("ParseException-[%s] ", e.getMessage()));
        }
        return expireTime;
    }

    /**
     * 基于工作日、半工作日基础上计算
     *
     * @param startTime
     * @param sdf
     * @param mornings
     * @param afternoons
     * @param timeout
     * @param workDayUnit
     * @param startTimeLocal
     * @param dateTimeFormatter
     * @param lawHolidayList
     * @param halfWorkDayList
     * @return
     * @throws ParseException
     */
    private static String getCalculateExpireTime(String startTime, SimpleDateFormat sdf, String[] mornings,
                                                 String[] afternoons, int timeout, int workDayUnit,
                                                 LocalDateTime startTimeLocal, DateTimeFormatter dateTimeFormatter,
                                                 List<String> lawHolidayList,
                                                 List<String> halfWorkDayList) throws ParseException {
        // 当前日期为半天工作日
        if (halfWorkDayList.contains(startTimeLocal.format(dateTimeFormatter).substring(0, 10))) {
            // Recursive: each recursive call starts at the morning start of the next non-holiday
            // day with fewer or equal minutes left, and startTime and startTimeLocal must denote
            // the same instant on entry. On a half workday the window ends at morning start plus
            // one unit, e.g. 08:30 + 240 = 12:30.
            String halfWorkEnd = getHalfWorkDayEndTime(startTimeLocal, dateTimeFormatter, workDayUnit,
                    mornings);
            // days >= 1 means the timeout is at least one half-day unit.
            int days = timeout / workDayUnit;
            int minus = timeout % workDayUnit;
            if (days > 0) {
                // Assumes the whole half day is consumed today, then corrects for where the start
                // falls.
                int newTimeout = timeout - workDayUnit;
                if (startTime.substring(11, 16).compareTo(mornings[0]) >= 0
                        && startTime.substring(11, 16).compareTo(halfWorkEnd.substring(11, 16)) < 0) {
                    // Minutes already elapsed since the morning start are added back, e.g. start
                    // 10:00, timeout 300: 300 - 240 + 90 = 150 carried, since only 150 minutes
                    // remained today.
                    int unWorkTime =
                            Integer.parseInt(String.valueOf((sdf.parse(startTime).getTime() - sdf.parse(startTime.substring(0, 11).
                                    concat(mornings[0].concat(":00"))).getTime()) / 60000));
                    newTimeout = newTimeout + unWorkTime;
                } else if (startTime.substring(11, 16).compareTo(halfWorkEnd.substring(11, 16)) >= 0) {
                    // Starting at or after the half-day end consumes nothing today, so the full
                    // timeout is carried.
                    newTimeout = timeout;
                }
                // Moves to the morning start of the next non-holiday date, which may itself be a
                // half workday.
                startTime = getNextWorkDay(startTimeLocal, lawHolidayList, dateTimeFormatter);
                startTimeLocal =
                        LocalDateTime.parse(startTime.substring(0, 11).concat(mornings[0].concat(":00")), dateTimeFormatter);
                startTime = startTimeLocal.format(dateTimeFormatter);
                startTime = getCalculateExpireTime(startTime, sdf, mornings, afternoons, newTimeout, workDayUnit,
                        startTimeLocal, dateTimeFormatter, lawHolidayList, halfWorkDayList);
                return startTime;
            } else {
                // 同一天，开始时间早于上午上班时间
                if (startTime.substring(11, 16).compareTo(mornings[0]) < 0) {
                    // Starting before the window: the deadline is morning start plus the remaining
                    // minutes, which are less than one unit.
                    String newStartTime = startTimeLocal.format(dateTimeFormatter).substring(0, 11).concat(mornings[0]).concat(":00");
                    startTimeLocal = LocalDateTime.parse(newStartTime, dateTimeFormatter);
                    startTimeLocal = startTimeLocal.plusMinutes(minus);
                    startTime = startTimeLocal.format(dateTimeFormatter);
                } else if (startTime.substring(11, 16).compareTo(mornings[0]) >= 0
                        && startTime.substring(11, 16).compareTo(halfWorkEnd.substring(11, 16)) < 0) {
                    // Starting inside the window: add the remaining minutes directly.
                    startTimeLocal = LocalDateTime.parse(startTime, dateTimeFormatter);
                    startTimeLocal = startTimeLocal.plusMinutes(minus);
                    startTime = startTimeLocal.format(dateTimeFormatter);
                    // 超过半天工作日  算到下一天，中间是整天
                    if (startTime.substring(11, 16).compareTo(halfWorkEnd.substring(11, 16)) > 0) {
                        // Overflow past the half-day end is carried, e.g. start 10:00, timeout 180
                        // gives 13:00, 30 minutes over, then 08:30 + 30 = 09:00 on the next full
                        // workday.
                        int overMinutes = (int) ((sdf.parse(startTime).getTime() - sdf.parse(halfWorkEnd).getTime()) / 60000);
                        startTime = getNextWorkDay(startTimeLocal, lawHolidayList, dateTimeFormatter);
                        startTimeLocal = LocalDateTime.parse(startTime.substring(0, 11).concat(mornings[0].concat(":00")),
                                dateTimeFormatter);
                        startTime = startTimeLocal.format(dateTimeFormatter);
                        startTime = getCalculateExpireTime(startTime, sdf, mornings, afternoons,
                                overMinutes,
                                workDayUnit, startTimeLocal, dateTimeFormatter, lawHolidayList, halfWorkDayList);
                    }
                } else if (startTime.substring(11, 16).compareTo(halfWorkEnd.substring(11, 16)) > 0) {
                    // 算到下一天
                    startTime = getNextWorkDay(startTimeLocal, lawHolidayList, dateTimeFormatter);
                    // Here the timeout is below one unit, so timeout - workDayUnit is negative and
                    // the whole timeout is passed on.
                    startTimeLocal = LocalDateTime.parse(startTime.substring(0, 11).concat(mornings[0].concat(":00")),
                            dateTimeFormatter);
                    startTime = startTimeLocal.format(dateTimeFormatter);
                    startTime = getCalculateExpireTime(startTime, sdf, mornings, afternoons,
                            timeout - workDayUnit <= 0 ? timeout : timeout - workDayUnit,
                            workDayUnit, startTimeLocal, dateTimeFormatter, lawHolidayList, halfWorkDayList);
                }
            }
        } else {
            // Minute lengths of the morning, the evening-to-next-morning gap and the lunch break
            // on the start date.
            Map<String, Integer> betweenTimeMap = getBetweenTime(startTime, mornings, afternoons, sdf,
                    startTimeLocal, dateTimeFormatter);
            // 上午工作时间
            int morningMin = betweenTimeMap.get("morningMin");
            // 下午到次日上午时间
            int betweenAfternoonToMorning = betweenTimeMap.get("betweenAfternoonToMorning");
            // 午休时间
            int restMin = betweenTimeMap.get("restMin");
            // 2 * workDayUnit is one full working day, e.g. 480; minus is then the timeout itself
            // when it is under one day.
            int days = timeout / (2 * workDayUnit);
            int minus = timeout % (2 * workDayUnit);
            if (days > 0) {
                // Work minutes already elapsed today before the start; adding them back charges
                // only today's remainder.
                int unWorkTime = getUnWorkTimeOneDay(startTime, mornings, afternoons, sdf, morningMin);
                // E.g. start 10:00, timeout 960: 960 - 480 + 90 = 570 carried, because 390 minutes
                // remained today.
                int newTimeout = timeout - 2 * workDayUnit + unWorkTime;
                startTime = getNextWorkDay(startTimeLocal, lawHolidayList, dateTimeFormatter);
                startTimeLocal = LocalDateTime.parse(startTime.substring(0, 11).concat(mornings[0].concat(":00")),
                        dateTimeFormatter);
                startTime = startTimeLocal.format(dateTimeFormatter);
                startTime = getCalculateExpireTime(startTime, sdf, mornings, afternoons, newTimeout, workDayUnit,
                        startTimeLocal, dateTimeFormatter, lawHolidayList, halfWorkDayList);
                return startTime;
            } else {
                // 开始时间早于上午上班时间
                int morningCompare = startTime.substring(11, 16).compareTo(mornings[0]);
                if (morningCompare < 0) {
                    // 上午内到期
                    if (minus <= morningMin) {
                        // E.g. start 07:00, timeout 120: 08:30 + 120 = 10:30.
                        startTimeLocal =
                                LocalDateTime.parse(startTime.substring(0, 11).concat(mornings[0]).concat(":00"), dateTimeFormatter);
                        startTimeLocal = startTimeLocal.plusMinutes(minus);
                        // 超出上午，从下午上班时间开始计算剩余时长
                    } else if (minus > morningMin) {
                        // E.g. timeout 300: 300 - 210 = 90 minutes after 13:30, giving 15:00.
                        startTimeLocal =
                                LocalDateTime.parse(startTime.substring(0, 11).concat(afternoons[0]).concat(":00"), dateTimeFormatter);
                        startTimeLocal = startTimeLocal.plusMinutes(minus - morningMin);
                    }
                    startTime = startTimeLocal.format(dateTimeFormatter);
                } else if (morningCompare >= 0 && startTime.substring(11, 16).compareTo(mornings[1]) < 0) {
                    // 在上午
                    startTimeLocal = startTimeLocal.plusMinutes(minus);
                    // Starting inside the morning: add the minutes first, then place the result.
                    startTime = startTimeLocal.format(dateTimeFormatter);
                    // Still within the morning: done.
                    if (startTime.substring(11, 16).compareTo(mornings[1]) <= 0) {
                        return startTime;
                        //落在午休，加上午休时长
                    } else if (startTime.substring(11, 16).compareTo(mornings[1]) > 0
                            && startTime.substring(11, 16).compareTo(afternoons[0]) < 0) {
                        // Landed in the lunch break: push by the break length, e.g. start 11:00,
                        // timeout 90 gives 12:30, then 14:00.
                        startTimeLocal = startTimeLocal.plusMinutes(restMin);
                        startTime = startTimeLocal.format(dateTimeFormatter);
                        if (startTime.substring(11, 16).compareTo(afternoons[1]) <= 0) {
                            return startTime;
                        } else if (startTime.substring(11, 16).compareTo(afternoons[1]) > 0) {
                            // Still past the afternoon end after that: roll the overflow into the
                            // next workday's morning.
                            startTime = getNextDay(startTime, startTimeLocal, dateTimeFormatter, lawHolidayList,
                                    betweenAfternoonToMorning);
                        }
                    } else if (startTime.substring(11, 16).compareTo(afternoons[0]) >= 0
                            && startTime.substring(11, 16).compareTo(afternoons[1]) < 0) {
                        // Landed in the afternoon: the lunch break was not worked, so it is added,
                        // e.g. start 10:00, timeout 240 gives 14:00, then 15:30.
                        startTimeLocal = startTimeLocal.plusMinutes(restMin);
                        startTime = startTimeLocal.format(dateTimeFormatter);
                        if (startTime.substring(11, 16).compareTo(afternoons[1]) <= 0) {
                            return startTime;
                        }
                        startTime = getNextDay(startTime, startTimeLocal, dateTimeFormatter, lawHolidayList,
                                betweenAfternoonToMorning);
                        //在第二天
                    } else {
                        // Landed at or past the afternoon end: add the break, then roll over, e.g.
                        // 11:00 + 420 = 18:00, +90 = 19:30, which becomes 10:00 next workday (330
                        // minutes today, 90 tomorrow).
                        startTimeLocal = startTimeLocal.plusMinutes(restMin);
                        startTime = getNextDay(startTime, startTimeLocal, dateTimeFormatter, lawHolidayList,
                                betweenAfternoonToMorning);
                    }
                    //在午休时间
                } else if (startTime.substring(11, 16).compareTo(mornings[1]) >= 0
                        && startTime.substring(11, 16).compareTo(afternoons[0]) < 0) {
                    // Starting in the lunch break: count from the afternoon start.
                    startTimeLocal = LocalDateTime.parse(startTime.substring(0, 11).concat(afternoons[0]).concat(":00"),
                            dateTimeFormatter);
                    startTimeLocal = startTimeLocal.plusMinutes(minus);
                    startTime = startTimeLocal.format(dateTimeFormatter);
                    if (startTime.substring(11, 16).compareTo(afternoons[0]) <= 0
                            || startTime.substring(11, 16).compareTo(afternoons[1]) >= 0) {
                        // Result outside the afternoon is rolled over, e.g. start 12:30, timeout
                        // 300: 13:30 + 300 = 18:30, which becomes 09:00 next workday.
                        startTime = getNextDay(startTime, startTimeLocal, dateTimeFormatter, lawHolidayList,
                                betweenAfternoonToMorning);
                    } else if (startTime.substring(11, 16).compareTo(afternoons[0]) > 0
                            && startTime.substring(11, 16).compareTo(afternoons[1]) < 0) {
                        return startTime;
                    }
                    //在下午
                } else if (startTime.substring(11, 16).compareTo(afternoons[0]) >= 0
                        && startTime.substring(11, 16).compareTo(afternoons[1]) < 0) {

                    // Starting in the afternoon: add directly; e.g. 17:00 + 120 = 19:00 rolls over
                    // to 09:30 next workday.
                    startTimeLocal = startTimeLocal.plusMinutes(minus);
                    startTime = startTimeLocal.format(dateTimeFormatter);
                    if (startTime.substring(11, 16).compareTo(afternoons[0]) > 0
                            && startTime.substring(11, 16).compareTo(afternoons[1]) < 0) {
                        return startTime;
                    } else {
                        startTime = getNextDay(startTime, startTimeLocal, dateTimeFormatter, lawHolidayList,
                                betweenAfternoonToMorning);
                    }
                } else if (startTime.substring(11, 16).compareTo(afternoons[1]) >= 0) {
                    // Starting after the afternoon end: nothing is consumed today, so the full
                    // timeout restarts at the next workday's morning start.
                    startTime = getNextWorkDay(startTimeLocal, lawHolidayList, dateTimeFormatter);
                    startTimeLocal = LocalDateTime.parse(startTime.substring(0, 11).concat(mornings[0]).concat(":00"),
                            dateTimeFormatter);
                    startTime = startTimeLocal.format(dateTimeFormatter);
                    startTime = getCalculateExpireTime(startTime, sdf, mornings, afternoons, timeout, workDayUnit,
                            startTimeLocal, dateTimeFormatter, lawHolidayList, halfWorkDayList);
                }
            }
        }
        return startTime;
    }



    /**
     * 获取不是全天的工作日工作时间
     *
     * @return
     */
    private static Map<String, Integer> getBetweenTime(String startTime, String[] mornings, String[] afternoons,
                                                       SimpleDateFormat sdf,
                                                       LocalDateTime startTimeLocal,
                                                       DateTimeFormatter dateTimeFormatter) throws ParseException {
        // Minute version of getWorkDayBetweenMills using the seconds pattern; defaults give
        // morningMin 210, betweenAfternoonToMorning 870 (18:00 to 08:30) and restMin 90.
        Map<String, Integer> ret = new HashMap<>(8);
        long amStart = sdf.parse(startTime.substring(0, 11).concat(mornings[0]).concat(":00")).getTime();
        long amEnd = sdf.parse(startTime.substring(0, 11).concat(mornings[1]).concat(":00")).getTime();
        int morningMin = Integer.parseInt(String.valueOf((amEnd - amStart) / 60000));
        long startMin = sdf.parse(startTime.substring(0, 11).concat(afternoons[1]).concat(":00")).getTime();
        LocalDateTime newStartTimeLocal = startTimeLocal.plusDays(1);
        long endTMin = sdf.parse(newStartTimeLocal.format(dateTimeFormatter).substring(0, 11)
                .concat(mornings[0]).concat(":00")).getTime();
        int betweenAfternoonToMorning = Integer.parseInt(String.valueOf((endTMin - startMin) / 60000));
        long restStart = sdf.parse(startTime.substring(0, 11).concat(mornings[1]).concat(":00")).getTime();
        long restEnd = sdf.parse(startTime.substring(0, 11).concat(afternoons[0]).concat(":00")).getTime();
        int restMin = Integer.parseInt(String.valueOf((restEnd - restStart) / 60000));
        ret.put("morningMin", morningMin);
        ret.put("betweenAfternoonToMorning", betweenAfternoonToMorning);
        ret.put("restMin", restMin);
        return ret;
    }

    /**
     * 计算开始当天已过去的工作时长
     *
     * @return
     */

    private static int getUnWorkTimeOneDay(String startTime, String[] mornings, String[] afternoons,
                                           SimpleDateFormat sdf, int morningMin) throws ParseException {
        // Work minutes already elapsed on the start day before startTime; a start before the
        // morning leaves 0.
        int result = 0;
        String startTimeH = startTime.substring(11, 16);
        // 上午已过去的时间
        if (startTimeH.compareTo(mornings[0]) >= 0 && startTimeH.compareTo(mornings[1]) < 0) {
            // Inside the morning: minutes since the morning start.
            result = Integer.parseInt(String.valueOf((sdf.parse(startTime).getTime()
                    - sdf.parse(startTime.substring(0, 11).
                    concat(mornings[0].concat(":00"))).getTime()) / 60000));
            // 午休段
        } else if (startTimeH.compareTo(mornings[1]) >= 0 && startTimeH.compareTo(afternoons[0]) < 0) {
            // In the lunch break: the whole morning has passed.
            result = morningMin;
            // 下午前一段
        } else if (startTimeH.compareTo(afternoons[0]) >= 0 && startTimeH.compareTo(afternoons[1]) < 0) {
            // Inside the afternoon, e.g. 15:00: 210 + 90 = 300.
            int pmUnWorkTime = Integer.parseInt(String.valueOf((sdf.parse(startTime).getTime() - sdf.parse((startTime.substring(0, 11).
                    concat(afternoons[0].concat(":00")))).getTime()) / 60000));
            // 上午加下午前一段是非工作时长
            result = morningMin + pmUnWorkTime;
        } else if (startTimeH.compareTo(afternoons[1]) >= 0) {
            // After the afternoon end: morning plus full afternoon, i.e. the whole day, 480 with
            // the defaults.
            result = morningMin + Integer.parseInt(String.valueOf((sdf.parse(startTime.substring(0, 11).
                    concat(afternoons[1].concat(":00"))).getTime() - sdf.parse(startTime.substring(0, 11).
                    concat(afternoons[0].concat(":00"))).getTime()) / 60000));
        }
        return result;
    }

    /**
     * 半天工作日结束时间
     *
     * @param startTimeLocal
     * @param dateTimeFormatter
     * @param wortTimeUnit
     * @param mornings
     * @return
     */
    private static String getHalfWorkDayEndTime(LocalDateTime startTimeLocal, DateTimeFormatter dateTimeFormatter,
                                                int wortTimeUnit, String[] mornings) {
        // Same date as startTimeLocal at the morning start plus the unit, e.g. 08:30 + 240 gives
        // "<date> 12:30:00".
        String halfWorkBegin = startTimeLocal.format(dateTimeFormatter).substring(0, 11).concat(mornings[0]).concat(":00");
        LocalDateTime halfWorkDay = LocalDateTime.parse(halfWorkBegin, dateTimeFormatter);
        halfWorkDay = halfWorkDay.plusMinutes(wortTimeUnit);
        return halfWorkDay.format(dateTimeFormatter);
    }

    /**
     * 下一天
     *
     * @param startTime
     * @param startTimeLocal
     * @param dateTimeFormatter
     * @param lawHolidayList
     * @param betweenAfternoonToMorning
     * @return
     */

    private static String getNextDay(String startTime, LocalDateTime startTimeLocal, DateTimeFormatter dateTimeFormatter,
                                     List<String> lawHolidayList, int betweenAfternoonToMorning) {
        // Maps an instant past the afternoon end to the next workday's morning: e.g. 19:00 on day
        // 1 becomes 19:00 on day 2, minus one day is 19:00 on day 1, plus 870 minutes is 09:30 on
        // day 2. The incoming startTime is not read.
        startTime = getNextWorkDay(startTimeLocal, lawHolidayList, dateTimeFormatter);
        LocalDateTime newStart = LocalDateTime.parse(startTime, dateTimeFormatter);
        // Stepping back one day and adding the overnight gap lands on the morning of the workday
        // found, even when holidays were skipped in between.
        startTimeLocal = newStart.plusDays(-1);
        startTimeLocal = startTimeLocal.plusMinutes(betweenAfternoonToMorning);
        startTime = startTimeLocal.format(dateTimeFormatter);
        return startTime;
    }

    private static String getNextWorkDay(LocalDateTime startTimeLocal, List<String> lawHolidayList,
                                         DateTimeFormatter dateTimeFormatter) {
        // Always advances at least one day, keeps the time of day, and skips only dates in the
        // holiday list; half workdays are returned as workdays.
        startTimeLocal = startTimeLocal.plusDays(1);
        String nextWorkDay = startTimeLocal.format(dateTimeFormatter);
        while (lawHolidayList.contains(startTimeLocal.format(dateTimeFormatter).substring(0, 10))) {
            startTimeLocal = startTimeLocal.plusDays(1);
            nextWorkDay = startTimeLocal.format(dateTimeFormatter);
        }
        return nextWorkDay;
    }

}
