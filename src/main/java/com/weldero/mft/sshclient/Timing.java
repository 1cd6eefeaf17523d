/*
 * Accumulates elapsed nanosecond intervals into named sinks and prints per-sink and total figures
 * through Trace. A caller sets a mark with startTiming. Each restartTiming(sink) then charges the
 * time since the previous mark to that sink, creating the sink on first use, and moves the mark to
 * now, so consecutive calls split one run into back-to-back segments. All per-sink vectors are
 * parallel and indexed alike, and addSink is the only place that grows them. Recording happens
 * only when startTiming finds the trace level enabled, and stopTiming prints a report then resets
 * the counters.
 */
package com.weldero.mft.sshclient;

import java.text.DecimalFormat;
import java.util.Vector;

public class Timing {

    /**
     * Mirrors m_strSinks.size() after each addSink; the lookup loops in restartTiming use it as
     * their bound.
     */
    int                  m_nSinks          = -1;
    Vector<String>       m_strSinks        = new Vector<String>();
    Vector<Long>         m_lTotalTime      = new Vector<>();
    Vector<Long>         m_lMinTime        = new Vector<>();
    Vector<Long>         m_lMaxTime        = new Vector<>();
    Vector<Long>         m_lCount          = new Vector<>();

    /**
     * A value of -1 in m_lStatistic marks a sink that has never received a statistic; reportTiming
     * prints statistic lines only for values above -1.
     */
    Vector<Long>         m_lStatistic      = new Vector<>();
    Vector<Long>         m_lStatMin        = new Vector<>();
    Vector<Long>         m_lStatMax        = new Vector<>();

    /**
     * Mark from which the next interval is measured; it is 0 after clearTiming until startTiming
     * or stopTiming sets it to System.nanoTime().
     */
    long                 m_lStartNanoTime  = 0;

    /**
     * Gates every restartTiming overload; only startTiming changes it.
     */
    boolean              m_bHighResTiming  = false;
    boolean              m_bInitialClearCalled = false;

    int                  m_iTraceLevel     = -1;
    boolean              m_bShouldTraceDetails = false;
    String               m_strTimer        = "";


    Timing()              { m_strTimer = "unnamed"; initTiming(); }
    Timing(String strName){ m_strTimer = strName;   initTiming(); }

    /**
     * initTiming resets the level to 256, so the given level is assigned afterwards to take
     * effect.
     */
    Timing(String strName,int iTraceLevel)
    {
        this.m_strTimer    = strName;
        initTiming();
        this.m_iTraceLevel = iTraceLevel;
    }

    /**
     * Leaves the Overhead sink at index 0, which restartTiming() and reportTiming charge untracked
     * time to.
     */
    void  initTiming()
    {
        m_strSinks        = new Vector<>();
        m_lTotalTime      = new Vector<>();
        m_iTraceLevel     = 256;
        m_nSinks          = -1;

        addSink("Overhead");

        m_lStartNanoTime  = 0;
        m_bHighResTiming  = false;
    }

    public void setTraceLevel(int iTraceLevel)
    {
        this.m_iTraceLevel = iTraceLevel;
    }

    public void setTraceDetails(boolean bTraceDetails)
    {
        this.m_bShouldTraceDetails = bTraceDetails;
    }

    /**
     * Appends one slot to every parallel vector with neutral starting values: min at
     * Long.MAX_VALUE and max at Long.MIN_VALUE so the first sample replaces both, and statistic at
     * -1 meaning none. Duplicate names are not rejected, and lookups stop at the first match.
     */
    public void addSink(String strSink)
    {
        m_strSinks.add(strSink);
        m_nSinks                     = m_strSinks.size();

        m_lTotalTime  .add((long) 0);
        m_lMinTime    .add(Long.MAX_VALUE);
        m_lMaxTime    .add(Long.MIN_VALUE);
        m_lCount      .add((long) 0);

        m_lStatistic  .add((long)-1);
        m_lStatMin    .add(Long.MAX_VALUE);
        m_lStatMax    .add(Long.MIN_VALUE);

    }

    public void startTiming()
    {
        // The trace check runs on every call, so changing the level between runs switches
        // recording on or off.
        if (Trace.shouldTrace(m_iTraceLevel))
        {
            m_bHighResTiming = true;
        }
        else
        {
            m_bHighResTiming = false;   // dynamic setting possible during tracing
        }

        if (!m_bHighResTiming)
            return;

        // Clears once, on the first enabled start; later starts keep accumulating into the same
        // sinks until stopTiming clears them.
        if (!m_bInitialClearCalled)
        {
            clearTiming();
            m_bInitialClearCalled = true;
        }

        m_lStartNanoTime  = System.nanoTime();
        // Charges the near-zero interval since the mark just set to Overhead, adding one to its
        // count on each start.
        restartTiming();
    }

    public void stopTiming()
    {
        reportTiming();
        clearTiming();

        // clearTiming zeroed the mark, so it is reset here; otherwise the next restart would
        // charge the whole nanoTime value.
        m_lStartNanoTime  = System.nanoTime();
    }

    public void clearTiming()
    {
        // With a negative trace level nothing is reset, neither the mark nor any sink.
        if (m_iTraceLevel < 0 ) return;
        m_lStartNanoTime  = 0;
        for (int nInx = 0;nInx < m_strSinks.size();nInx++)
        {
            m_lTotalTime.set(nInx,0L);
            m_lMinTime  .set(nInx,Long.MAX_VALUE);
            m_lMaxTime  .set(nInx,Long.MIN_VALUE);
            m_lCount    .set(nInx,0L);

            m_lStatistic.set(nInx,-1L);
            m_lStatMin  .set(nInx,Long.MAX_VALUE);
            m_lStatMax  .set(nInx,Long.MIN_VALUE);
        }
    }

    public void  restartTiming(String strSinkName,String strDetail)
    {
        if (!m_bHighResTiming)
            return;

        // strDetail must not be null. The detail line shows nanoseconds since the last mark; the
        // delegated call measures again, so its figure is slightly larger.
        Long lNanoTime = System.nanoTime() - m_lStartNanoTime;

        if (!strDetail.isEmpty() && m_bShouldTraceDetails)
            Trace.printf(m_iTraceLevel,"(%s) %s ; %d\n",strSinkName,strDetail,lNanoTime);

        restartTiming(strSinkName);
    }

    public void  restartTiming()
    {
        if (!m_bHighResTiming)
            return;

        String strSink = "Overhead";
        restartTiming(strSink);
    }

    public void  restartTiming(String strSinkName)
    {
        if (!m_bHighResTiming)
            return;

        boolean  bFound      = false;
        // Example: a mark at 1,000 ns and nanoTime at 4,500 adds 3,500 ns to the sink's total,
        // checks it against min and max, and increments the count.
        Long     lNanoTime   = System.nanoTime() - m_lStartNanoTime;
        Long     lCount      = (long) 0;
        Long     l;

        for (int nInx = 0;nInx < m_nSinks;nInx++)
        {
            if (m_strSinks.elementAt(nInx).equals(strSinkName))
            {
                l = m_lTotalTime.elementAt(nInx) + lNanoTime;
                m_lTotalTime.set(nInx,l);

                if (m_lMinTime.elementAt(nInx) > lNanoTime)
                {
                    m_lMinTime.set(nInx,lNanoTime);
                }
                if (m_lMaxTime.elementAt(nInx) < lNanoTime)
                {
                    m_lMaxTime.set(nInx,lNanoTime);
                }

                lCount = m_lCount.elementAt(nInx);
                lCount++;
                m_lCount.set(nInx,lCount);
                bFound = true;
                break;
            }
        }

        if (!bFound)
        {
            // A new sink is appended last, so its index is size-1, and the first sample replaces
            // the defaults with count 1.
            addSink(strSinkName);

            int nIndex = m_strSinks.size()-1;

            m_lTotalTime.set(nIndex,lNanoTime);
            m_lMinTime.set  (nIndex,lNanoTime);
            m_lMaxTime.set  (nIndex,lNanoTime);

            m_lCount.set    (nIndex,1L);
        }

        // The mark moves after the bookkeeping, so the cost of the loop falls into the next
        // interval.
        m_lStartNanoTime  = System.nanoTime();
    }

    public void  restartTiming(String strSinkName,long lStatistic)
    {
        if (!m_bHighResTiming)
            return;

        // Timing is charged first, which also creates the sink, so the loop below finds it.
        restartTiming(strSinkName);

        for (int nInx = 0;nInx < m_nSinks;nInx++)
        {
            if (!m_strSinks.elementAt(nInx).equals(strSinkName))
                continue;

            // Here -1 means no statistic yet; it becomes 0 before adding so the first value is the
            // sum. Example: values 5 then 3 give sum 8, min 3, max 5.
            if ((m_lStatistic.elementAt(nInx)) == -1)
                m_lStatistic.set(nInx,0L);

            m_lStatistic.set(nInx,m_lStatistic.elementAt(nInx)+lStatistic);

            if (m_lStatMin.elementAt(nInx) > lStatistic)
            {
                m_lStatMin.set(nInx,lStatistic);
            }
            if (m_lStatMax.elementAt(nInx) < lStatistic)
            {
                m_lStatMax.set(nInx,lStatistic);
            }
            break;
        }

    }


    public void reportTiming()
    {
        DecimalFormat   CFormat;
        CFormat = new DecimalFormat("#.####");

        // Charges the time since the last mark to Overhead before summing, so when recording is on
        // the totals cover the run up to this report.
        restartTiming();

        String  strPercent      = "";
        String  strMin          = "";
        String  strMax          = "";
        String  strAverage      = "";
        String  strTotal        = "";
        String  strStatMin      = "";
        String  strStatMax      = "";
        String  strStatAverage  = "";

        long lNanoTime = 0;
        long lMinTime  = Long.MAX_VALUE;
        long lMaxTime  = Long.MIN_VALUE;

        // Unused sinks keep min at Long.MAX_VALUE and max at Long.MIN_VALUE, so they never move
        // the overall min or max.
        for (int iInx = 0; iInx < m_strSinks.size(); iInx++)
        {
            lNanoTime   += m_lTotalTime.elementAt(iInx);

            if (lMinTime > m_lMinTime.elementAt(iInx))
            {
                lMinTime = m_lMinTime.elementAt(iInx);
            }
            if (lMaxTime < m_lMaxTime.elementAt(iInx))
            {
                lMaxTime = m_lMaxTime.elementAt(iInx);
            }
        }

        for (int iInx = 0; iInx < m_strSinks.size(); iInx++)
        {
            try
            {
                // Average is milliseconds per interval: a total of 3,000,000 ns over count 2 gives
                // 1.5. Percent is a fraction of the grand total, not multiplied by 100: 1,500,000
                // of 6,000,000 gives 0.25. Floating division by a zero count or total yields NaN
                // or infinity instead of throwing.
                strAverage = CFormat.format((double)(m_lTotalTime.elementAt (iInx).longValue()) / (double)(m_lCount.elementAt (iInx).longValue()) / 1000000.0);
                strPercent = CFormat.format((double)(m_lTotalTime.elementAt (iInx).longValue()) / (double)(lNanoTime));
            }
            catch (Exception ce)
            {
                Trace.printf(m_iTraceLevel," Prf - caught exception: " + ce.getMessage());
                strAverage = "";
                strPercent = "";
            }

            strMin     = CFormat.format(m_lMinTime.elementAt  (iInx)/ 1000000.0);
            strMax     = CFormat.format(m_lMaxTime.elementAt  (iInx)/ 1000000.0);

            // TotalTime is printed in raw nanoseconds, while Min, Max and Average are in
            // milliseconds.
            Trace.printf(m_iTraceLevel,
                        " Prf: %s: [%s]: TotalTime: %d, PerCent: %s, Min: %s, Max: %s, Average: %s, Count: %d  (ms)\n",
                         m_strTimer,
                         m_strSinks.elementAt(iInx),
                         m_lTotalTime.elementAt (iInx),
                         strPercent,
                         strMin,strMax,
                         strAverage,
                         m_lCount.elementAt (iInx));

            if (m_lStatistic.elementAt(iInx) > -1)
            {
                try
                {
                    // The divisor is the sink's timing count, which also includes visits that
                    // passed no statistic.
                    strStatAverage = CFormat.format((double) (m_lStatistic.elementAt(iInx).longValue()) / (double) (m_lCount.elementAt(iInx).longValue()));
                }
                catch (Exception ce)
                {
                    Trace.printf(m_iTraceLevel, " Prf - caught exception: " + ce.getMessage());
                    strStatAverage = "";
                }

                strStatMin = CFormat.format((double)m_lStatMin.elementAt(iInx));
                strStatMax = CFormat.format((double)m_lStatMax.elementAt(iInx));

                Trace.printf(m_iTraceLevel, " Prf: %s: [%s]: Statistic: %d,  Min: %s, Max: %s, Average: %s, Count: %d\n",
                        m_strTimer,
                        m_strSinks.elementAt(iInx),
                        m_lStatistic.elementAt(iInx),
                        strStatMin,strStatMax,
                        strStatAverage,
                        m_lCount.elementAt(iInx));
            }
        }

        // The TOTAL line gives the grand total in both nanoseconds and milliseconds, with the min
        // and max taken as the extremes across all sinks.
        strTotal   = CFormat.format(lNanoTime/ 1000000.0);
        strMin     = CFormat.format(lMinTime/ 1000000.0);
        strMax     = CFormat.format(lMaxTime/ 1000000.0);

        Trace.printf(m_iTraceLevel,
                    " Prf: %s: TOTAL: TotalTime: %d (ns), TotalTime: %s, Min: %s, Max: %s (ms)\n",
                     m_strTimer,
                     lNanoTime,
                     strTotal,
                     strMin,strMax);
    }
}
